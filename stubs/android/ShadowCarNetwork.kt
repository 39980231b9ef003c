// Test stand-in for the platform (Robolectric shadow, not app code): Robolectric's Network shadow
// plus Network.getByName, which the platform resolves through libcore (absent on the JVM); here it
// resolves with the JVM resolver, which inside the test namespace reaches the test host only.
package stubs.android

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowCarNetwork : ShadowNetwork() {
    @Implementation
    protected fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
