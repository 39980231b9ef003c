// Test stand-in (not app code): the car's CarPlay receiver head unit, as a whole. It is a bonded
// Bluetooth device that connects to the app's RFCOMM listener and speaks the accessory side of
// iAP2 (MFi certificate from the run's test anchor, challenge signature, Wi-Fi settings, network
// endpoint), an access point the app's Wi-Fi request can join, and a network receiver on the test
// host (CarReceiver). Tests read what it received and make it send touch, keys and microphone.
// Needs the shadows in stubs/android (ShadowCarRfcommAdapter, ShadowCarWifiConnectivity,
// ShadowCarNetwork) and the "carnat" network namespace (build/testhost.sh).
package stubs.car

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.NSObject
import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.net.InetAddress
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf
import stubs.android.ShadowCarRfcommAdapter
import stubs.android.ShadowCarWifiConnectivity

class CarStandIn private constructor(
    context: Context,
    val pin: String,
    trustedCertificate: Boolean,
    port: Int,
    val width: Int,
    val height: Int,
    val fps: Int,
) : AutoCloseable {
    val name = "CarNat HU"
    val address = "0A:1B:2C:3D:4E:5F"
    val host: String = System.getProperty("carnat.testhost", "10.203.0.2")
    internal val accessory = CarMfi.accessory(trustedCertificate)
    val certificate: X509Certificate get() = accessory.certificate
    val wifi = CarWifi("CarNat-HU-" + UUID.randomUUID().toString().take(4), UUID.randomUUID().toString().replace("-", "").take(16))
    internal val pairing = CarPairing(pin, ::note)

    // What the car saw.
    val bluetoothLinks = AtomicInteger()
    val pairings = AtomicInteger()
    val pairingFailures = AtomicInteger()
    val sapDone = AtomicInteger()
    val recording = AtomicInteger()
    val feedbacks = AtomicInteger()
    val keepAlives = AtomicInteger()
    val timingReplies = AtomicInteger()
    val videoConfigs = AtomicInteger()
    val videoFrames = AtomicInteger()
    val keyFrames = AtomicInteger()
    val undecodableFrames = AtomicInteger()
    val videoKeepAlives = AtomicInteger()
    val microphonePackets = AtomicInteger()
    /** Decrypted, well-formed audio packets per stream ("media", "alert"), and those not silent. */
    val audioPackets = ConcurrentHashMap<String, AtomicInteger>()
    val audibleAudioPackets = ConcurrentHashMap<String, AtomicInteger>()
    @Volatile var videoSize: Pair<Int, Int>? = null
    @Volatile var bluetoothIap: CarIap2? = null
        private set
    @Volatile var networkIap: CarIap2? = null
        internal set
    @Volatile internal var events: CarEvents? = null
    /** The car's microphone sends while true (after RECORD of a session with a microphone stream). */
    @Volatile var microphone = true
    val log = CopyOnWriteArrayList<String>()
    val failures = CopyOnWriteArrayList<String>()

    private val device: BluetoothDevice
    private val receiver: CarReceiver
    private val listener: (BluetoothServerSocket, UUID) -> Unit = { socket, uuid -> if (uuid == CARPLAY_UUID) connect(socket) }
    @Volatile private var stopped = false
    val port: Int get() = receiver.port

    init {
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        val bonded = runCatching { adapter.bondedDevices.orEmpty() }.getOrDefault(emptySet())
        shadowOf(adapter).setBondedDevices(bonded + device)
        receiver = CarReceiver(this, InetAddress.getByName(host), port)
        ShadowCarWifiConnectivity.accessPoints[wifi.ssid] = wifi.passphrase
        ShadowCarRfcommAdapter.listeners += listener
    }

    internal fun note(message: String) { log += message }

    internal fun fail(message: String) { log += message; failures += message }

    /** GET /info: the main display (and a cluster display) and the audio formats the car takes. */
    internal fun info(): NSDictionary = NSDictionary().apply {
        put("name", name)
        put("model", "CarNat HU")
        put("deviceID", address)
        put("sourceVersion", "320.17")
        put("displays", NSArray(
            NSDictionary().apply {
                put("uuid", "c1a55e7e-0000-4000-8000-00000000c1a5"); put("type", 111)
                put("widthPixels", 800); put("heightPixels", 480); put("maxFPS", 30)
            },
            NSDictionary().apply {
                put("uuid", "e5f7a68d-7b0f-4305-984b-974f677a150b"); put("type", 110)
                put("widthPixels", width); put("heightPixels", height); put("maxFPS", fps)
            },
        ))
        put("audioFormats", NSArray(*arrayOf<NSObject>(
            format("media", 100, output = 0x800 or 0x8000),
            format("alert", 100, output = 0x4000 or 0x400 or 0x10),
            format("speechRecognition", 100, output = 0x10, input = 0x10),
        )))
    }

    private fun format(type: String, id: Int, output: Int, input: Int = 0) = NSDictionary().apply {
        put("type", id); put("audioType", type); put("audioOutputFormats", output)
        if (input != 0) put("audioInputFormats", input)
    }

    /** Connects as the bonded car to the app's listener and runs iAP2 over the RFCOMM streams. */
    private fun connect(server: BluetoothServerSocket) = CarReceiver.daemon("car Bluetooth") {
        if (stopped) return@daemon
        val socket = shadowOf(server).deviceConnected(device)
        bluetoothLinks.incrementAndGet()
        val link = CarIap2(accessory, name, wifi, host to port, ::note)
        bluetoothIap = link
        try {
            link.run(LinkInput(shadowOf(socket).outputStreamSink, socket), shadowOf(socket).inputStreamFeeder)
        } catch (error: IOException) {
            note("car: Bluetooth link ended: $error")
        }
    }

    /** Reads the app's RFCOMM writes; ends when the app closes its socket or the car stops. */
    private inner class LinkInput(private val pipe: PipedInputStream, private val socket: BluetoothSocket) : InputStream() {
        private val started = System.currentTimeMillis()
        private var connected = false

        private fun await() {
            while (pipe.available() == 0) {
                connected = connected || socket.isConnected
                if (stopped || connected && !socket.isConnected || !connected && System.currentTimeMillis() - started > 40_000) {
                    throw IOException("RFCOMM link closed")
                }
                Thread.sleep(2)
            }
        }

        override fun read(): Int { await(); return pipe.read() }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            await()
            return pipe.read(b, off, minOf(len, pipe.available()))
        }
    }

    class Contact(val id: Int, val x: Int, val y: Int, val down: Boolean)

    /** One HID touch report with the full contact list (pixels of the main display). */
    fun touch(vararg contacts: Contact): Int {
        val report = byteArrayOf(1) + contacts.fold(ByteArray(0)) { all, c ->
            all + byteArrayOf(c.id.toByte(), if (c.down) 1 else 0, c.x.toByte(), (c.x ushr 8).toByte(), c.y.toByte(), (c.y ushr 8).toByte())
        }
        return channel().hid(report)
    }

    /** A press and release of a HID consumer usage (e.g. 0x0224 back, 0x00CD play/pause). */
    fun key(usage: Int): Int {
        val status = channel().hid(byteArrayOf(2, usage.toByte(), (usage ushr 8).toByte()))
        channel().hid(byteArrayOf(2, 0, 0))
        return status
    }

    private fun channel() = events ?: throw IllegalStateException("the car has no event channel yet")

    override fun close() = stop()

    fun stop() {
        stopped = true
        ShadowCarRfcommAdapter.listeners -= listener
        ShadowCarWifiConnectivity.accessPoints.remove(wifi.ssid)
        runCatching { events?.close() }
        receiver.close()
    }

    companion object {
        private val CARPLAY_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe")

        /**
         * Starts the car: bonded Bluetooth device [address] named [name], its access point, and its
         * receiver on the test host (port 7000 by default, a free one if that is taken). With [trustedCertificate] false its MFi
         * certificate is issued by an anchor the app does not hold.
         */
        fun start(
            context: Context,
            pin: String = "3939",
            trustedCertificate: Boolean = true,
            port: Int = 7000,
            width: Int = 1280,
            height: Int = 720,
            fps: Int = 60,
        ): CarStandIn = CarStandIn(context, pin, trustedCertificate, port, width, height, fps)
    }
}
