// Test stand-in for the platform (Robolectric shadow, not app code): Robolectric's
// BluetoothAdapter shadow, plus a hook that tells a test's car stand-in when the app starts an
// RFCOMM listener, so the car can connect to it as a bonded car connects to the phone's service.
package stubs.android

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter

@Implements(BluetoothAdapter::class)
class ShadowCarRfcommAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also { socket -> listeners.forEach { it(socket, uuid) } }

    companion object {
        /** Called with each new listening socket and its service UUID. */
        val listeners = CopyOnWriteArrayList<(BluetoothServerSocket, UUID) -> Unit>()
    }
}
