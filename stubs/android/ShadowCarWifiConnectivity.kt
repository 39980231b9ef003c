// Test stand-in for the platform (Robolectric shadow, not app code): Robolectric's
// ConnectivityManager shadow, plus what it lacks for a requested Wi-Fi network: when the app asks
// for a WifiNetworkSpecifier network whose SSID and passphrase match an access point a car
// stand-in has put "in the air", the callback gets onAvailable with a Network whose link
// properties are the test host's (interface carnat1 in the "carnat" namespace); otherwise the
// request times out with onUnavailable, as Android does.
package stubs.android

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

@Implements(ConnectivityManager::class)
class ShadowCarWifiConnectivity : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
        super.requestNetwork(request, callback, timeoutMs)
        val specifier = request.networkSpecifier as? WifiNetworkSpecifier
        val ssid = specifier?.ssidPatternMatcher?.path
        val passphrase = specifier?.wifiConfiguration?.preSharedKey?.removeSurrounding("\"").orEmpty()
        val joins = ssid != null && accessPoints[ssid] == passphrase
        Thread({
            Thread.sleep(if (joins) 100L else timeoutMs.toLong())
            if (callback !in networkCallbacks) return@Thread
            if (joins) {
                val network = ShadowNetwork.newInstance(netIds.incrementAndGet())
                setLinkProperties(network, LinkProperties().apply {
                    interfaceName = "carnat1"
                    addLinkAddress(LinkAddress(InetAddress.getByName(System.getProperty("carnat.testhost", "10.203.0.2")), 24))
                })
                callback.onAvailable(network)
            } else {
                callback.onUnavailable()
            }
        }, "Wi-Fi association").apply { isDaemon = true; start() }
    }

    companion object {
        /** SSID -> passphrase of the access points in range. */
        val accessPoints = ConcurrentHashMap<String, String>()
        private val netIds = AtomicInteger(600)
    }
}
