// Test stand-in (not app code): the car's network receiver, written from the app's RtspControl,
// CarPlayReceiverProbe, CarPlayPairing, MfiSap, CarPlayScreenProbe, CarPlayMediaAudio,
// CarPlayMicrophone, CarPlayTiming, CarPlayVideoWriter and CarPlayTouchEvents. It serves RTSP on
// the test host: GET /info, /pair-setup, /pair-verify (then encrypted records), /auth-setup
// (MFi-SAP), SETUP /setup (event channel, keep-alive, timing), SETUP / (video, audio, microphone),
// RECORD, /feedback, /command (network iAP2 from the app), OPTIONS and TEARDOWN. It decrypts and
// checks the video and audio it receives, asks the app's clock, sends microphone RTP and, on the
// event channel, the network iAP2 link and HID touch and key reports.
package stubs.car

import com.dd.plist.BinaryPropertyListParser
import com.dd.plist.BinaryPropertyListWriter
import com.dd.plist.NSArray
import com.dd.plist.NSData
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSObject
import com.dd.plist.NSString
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.sin

internal class CarReceiver(private val car: CarStandIn, private val host: InetAddress, port: Int) : Closeable {
    // The given port (7000, the Developer page's default), or any free one when another run holds it.
    private val server = listen(port) ?: listen(0)!!

    private fun listen(port: Int): ServerSocket? = ServerSocket().let { socket ->
        socket.reuseAddress = true
        try { socket.bind(InetSocketAddress(host, port)); socket } catch (_: java.net.BindException) { socket.close(); null }
    }
    private val open = CopyOnWriteArrayList<Closeable>()
    val port: Int get() = server.localPort

    init {
        daemon("car RTSP server") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                daemon("car RTSP connection") { Control(socket).serve() }
            }
        }
    }

    override fun close() {
        server.close()
        open.forEach { runCatching { it.close() } }
    }

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String? = null)

    private inner class Control(private val socket: Socket) {
        private var input: InputStream = socket.getInputStream().buffered()
        private var output: OutputStream = socket.getOutputStream()
        private val pairing = car.pairing.Session()
        private var shared: ByteArray? = null
        private var encrypted = false
        private val streams = CopyOnWriteArrayList<Closeable>()
        private var microphone: Pair<Int, ByteArray>? = null
        private val iapInput = QueueInput()

        fun serve() {
            open += socket
            streams += iapInput
            try {
                while (true) {
                    val request = RtspMessage.read(input) ?: break
                    val parts = request.first.split(' ')
                    val reply = try {
                        handle(parts[0], parts.getOrElse(1) { "" }, request.body)
                    } catch (error: Exception) {
                        car.fail("car: ${request.first} failed: $error")
                        Reply(500)
                    }
                    val headers = listOf("CSeq" to request.cseq, "Server" to "AirTunes/320.17") +
                        listOfNotNull(reply.type?.let { "Content-Type" to it })
                    RtspMessage.write(output, "RTSP/1.0 ${reply.status} ${reason(reply.status)}", headers, reply.body)
                    val key = shared
                    if (key != null && !encrypted) {
                        // pair-verify finished: both directions switch to records.
                        encrypted = true
                        input = RecordInput(input, CarCrypto.hkdf(key, "Control-Salt", "Control-Write-Encryption-Key")).buffered()
                        output = RecordOutput(socket.getOutputStream(), CarCrypto.hkdf(key, "Control-Salt", "Control-Read-Encryption-Key"))
                    }
                }
            } catch (error: IOException) {
                if (!socket.isClosed) car.note("car: control connection ended: $error")
            } finally {
                streams.forEach { runCatching { it.close() } }
                runCatching { socket.close() }
                open -= socket
            }
        }

        private fun handle(method: String, target: String, body: ByteArray): Reply {
            when {
                method == "OPTIONS" -> return Reply(200)
                method == "GET" && target == "/info" -> return Reply(200, plist(car.info()), PLIST)
                method == "POST" && target == "/pair-setup" -> {
                    val out = pairing.setup(body)
                    if (CarCrypto.untlv(out).containsKey(7)) car.pairingFailures.incrementAndGet()
                    return Reply(200, out, TLV)
                }
                method == "POST" && target == "/pair-verify" -> {
                    val out = pairing.verify(body)
                    pairing.shared?.let { if (shared == null) { shared = it; car.pairings.incrementAndGet() } }
                    return Reply(200, out, TLV)
                }
            }
            val key = shared ?: return Reply(470)
            return when ("$method $target") {
                "POST /auth-setup" -> Reply(200, authSetup(body), "application/octet-stream")
                "SETUP /setup" -> Reply(200, plist(setupSession(key, parse(body))), PLIST)
                "SETUP /" -> Reply(200, plist(setupStreams(key, parse(body))), PLIST)
                "RECORD /" -> {
                    microphone?.let { (port, micKey) -> streams += MicrophoneSender(socket.inetAddress, port, micKey) }
                    car.recording.incrementAndGet()
                    Reply(200)
                }
                "POST /feedback" -> { car.feedbacks.incrementAndGet(); Reply(200) }
                "POST /command" -> {
                    val command = parse(body)
                    if ((command["type"] as? NSString)?.content == "iAPSendMessage") {
                        ((command["params"] as? NSDictionary)?.get("data") as? NSData)?.bytes()?.let(iapInput::offer)
                    }
                    Reply(200)
                }
                "TEARDOWN /" -> { streams.forEach { runCatching { it.close() } }; Reply(200) }
                else -> Reply(404)
            }
        }

        /** MFi-SAP: X25519 with the app, then the accessory's signature over both keys, AES-CTR sealed. */
        private fun authSetup(body: ByteArray): ByteArray {
            require(body.size == 33 && body[0] == 1.toByte()) { "bad auth-setup body" }
            val senderKey = body.copyOfRange(1, 33)
            val (key, public) = CarCrypto.x25519()
            val sapShared = CarCrypto.shared(key, senderKey)
            val challenge = MessageDigest.getInstance("SHA-256").digest(public + senderKey)
            val signature = CarMfi.signDigest(car.accessory.key, challenge)
            fun derive(label: String) = MessageDigest.getInstance("SHA-1").digest(label.toByteArray() + sapShared).copyOf(16)
            val sealed = Cipher.getInstance("AES/CTR/NoPadding").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(derive("AES-KEY"), "AES"), IvParameterSpec(derive("AES-IV")))
                doFinal(signature)
            }
            val certificate = car.accessory.certificate.encoded
            car.sapDone.incrementAndGet()
            return ByteBuffer.allocate(32 + 4 + certificate.size + 4 + 64)
                .put(public).putInt(certificate.size).put(certificate).putInt(64).put(sealed).array()
        }

        private fun setupSession(key: ByteArray, request: NSDictionary): NSDictionary {
            val peer = socket.inetAddress
            val events = ServerSocket(0, 1, host).also { streams += it }
            daemon("car event channel") {
                val channel = try { events.accept() } catch (_: IOException) { return@daemon }
                streams += channel
                val carEvents = CarEvents(channel, key)
                car.events = carEvents
                car.note("car: event channel connected")
                try {
                    val link = CarIap2(car.accessory, car.name, null, null, car::note)
                    car.networkIap = link
                    link.run(iapInput, carEvents.iapOutput())
                } catch (error: IOException) {
                    if (!channel.isClosed) car.note("car: network iAP2 ended: $error")
                }
            }
            val keepAlive = DatagramSocket(InetSocketAddress(host, 0)).also { streams += it }
            daemon("car keep-alive") {
                val packet = DatagramPacket(ByteArray(64), 64)
                while (!keepAlive.isClosed) {
                    try { keepAlive.receive(packet) } catch (_: IOException) { break }
                    car.keepAlives.incrementAndGet()
                }
            }
            (request["timingPort"] as? NSNumber)?.intValue()?.let { streams += TimingClient(peer, it) }
            return NSDictionary().apply {
                put("eventPort", events.localPort)
                put("keepAlivePort", keepAlive.localPort)
            }
        }

        private fun setupStreams(key: ByteArray, request: NSDictionary): NSDictionary {
            val replies = (request["streams"] as? NSArray)?.array.orEmpty().filterIsInstance<NSDictionary>().map { stream ->
                val type = (stream["type"] as NSNumber).intValue()
                val id = (stream["streamConnectionID"] as NSNumber).longValue()
                val salt = "DataStream-Salt$id"
                NSDictionary().apply {
                    put("type", type)
                    put("streamConnectionID", id)
                    when {
                        type == 110 -> {
                            val data = ServerSocket(0, 1, host).also { streams += it }
                            val videoKey = CarCrypto.hkdf(key, salt, "DataStream-Output-Encryption-Key")
                            daemon("car video") {
                                val socket = try { data.accept() } catch (_: IOException) { return@daemon }
                                streams += socket
                                VideoReader(videoKey).read(socket)
                            }
                            put("dataPort", data.localPort)
                        }
                        (stream["input"] as? NSNumber)?.boolValue() == true -> {
                            microphone = (stream["dataPort"] as NSNumber).intValue() to
                                CarCrypto.hkdf(key, salt, "DataStream-Input-Encryption-Key")
                        }
                        else -> {
                            val name = (stream["audioType"] as? NSString)?.content ?: "media"
                            val format = (stream["audioFormat"] as NSNumber).intValue()
                            val audio = AudioReceiver(name, format, CarCrypto.hkdf(key, salt, "DataStream-Output-Encryption-Key"))
                            streams += audio
                            put("dataPort", audio.port)
                            put("audioType", name)
                        }
                    }
                }
            }
            return NSDictionary().apply { put("streams", NSArray(*replies.toTypedArray<NSObject>())) }
        }
    }

    /** Checks what the app's CarPlayVideoWriter sends: avcC configuration, then sealed AVCC access units. */
    private inner class VideoReader(private val key: ByteArray) {
        private var counter = 0L
        private var configured = false
        private var keyFrameSeen = false

        fun read(socket: Socket) {
            val input = DataInputStream(socket.getInputStream().buffered())
            try {
                while (true) {
                    val header = ByteArray(128)
                    try { input.readFully(header) } catch (_: EOFException) { return }
                    val fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                    val payload = ByteArray(fields.getInt(0)).also(input::readFully)
                    when (header[4].toInt()) {
                        1 -> {
                            configured = avcConfiguration(payload)
                            keyFrameSeen = false
                            car.videoSize = fields.getFloat(16).toInt() to fields.getFloat(20).toInt()
                            car.videoConfigs.incrementAndGet()
                        }
                        0 -> {
                            val unit = CarCrypto.chacha(false, key, CarCrypto.counterNonce(counter++), payload, header)
                            val types = nalTypes(unit)
                            if (types != null && 5 in types) keyFrameSeen = true
                            if (configured && keyFrameSeen && types != null) {
                                car.videoFrames.incrementAndGet()
                                if (5 in types) car.keyFrames.incrementAndGet()
                            } else {
                                car.undecodableFrames.incrementAndGet()
                            }
                        }
                        2 -> car.videoKeepAlives.incrementAndGet()
                    }
                }
            } catch (error: Exception) {
                if (!socket.isClosed) car.fail("car: video stream failed: $error")
            }
        }

        /** An 'avcC' box whose record has 4-byte lengths and at least one SPS and PPS. */
        private fun avcConfiguration(box: ByteArray): Boolean {
            val data = ByteBuffer.wrap(box)
            if (box.size < 15 || data.getInt(0) != box.size || data.getInt(4) != 0x61766343 || box[8] != 1.toByte()) return false
            if (box[12].toInt() and 3 != 3) return false
            var at = 13
            repeat(2) { round ->
                val count = if (round == 0) box[at].toInt() and 0x1f else box[at].toInt() and 0xff
                at++
                if (count == 0) return false
                repeat(count) {
                    if (at + 2 > box.size) return false
                    val length = data.getShort(at).toInt() and 0xffff
                    if (length == 0 || at + 2 + length > box.size) return false
                    if (box[at + 2].toInt() and 0x1f != if (round == 0) 7 else 8) return false
                    at += 2 + length
                }
            }
            return at == box.size
        }

        /** NAL unit types of an access unit with 4-byte big-endian lengths, or null if malformed. */
        private fun nalTypes(unit: ByteArray): Set<Int>? {
            val types = HashSet<Int>()
            var at = 0
            while (at < unit.size) {
                if (at + 5 > unit.size) return null
                val length = ByteBuffer.wrap(unit, at, 4).int
                if (length <= 0 || at + 4 + length > unit.size) return null
                val header = unit[at + 4].toInt()
                if (header and 0x80 != 0 || header and 0x1f == 0) return null
                types += header and 0x1f
                at += 4 + length
            }
            return types.takeIf { it.isNotEmpty() }
        }
    }

    /** One output audio stream (media or alert): sealed RTP from the app's CarPlayMediaAudio. */
    private inner class AudioReceiver(private val name: String, format: Int, private val key: ByteArray) : Closeable {
        private val socket = DatagramSocket(InetSocketAddress(host, 0))
        val port: Int get() = socket.localPort
        // PCM formats the car offers: bit -> (rate, channels).
        private val pcm = mapOf(0x800 to (44_100 to 2), 0x8000 to (48_000 to 2), 0x4000 to (48_000 to 1),
            0x400 to (44_100 to 1), 0x10 to (16_000 to 1))[format]

        init {
            daemon("car audio $name") {
                val packet = DatagramPacket(ByteArray(8192), 8192)
                while (!socket.isClosed) {
                    try { socket.receive(packet) } catch (_: IOException) { break }
                    val data = packet.data.copyOf(packet.length)
                    if (data.size < 12 + 16 + 8 || data[0] != 0x80.toByte()) continue
                    val media = try {
                        CarCrypto.chacha(false, key, ByteArray(4) + data.copyOfRange(data.size - 8, data.size),
                            data.copyOfRange(12, data.size - 8), data.copyOfRange(4, 12))
                    } catch (error: Exception) {
                        car.fail("car: $name audio packet did not decrypt"); continue
                    }
                    if (pcm != null && media.size != pcm.first / 200 * pcm.second * 2) {
                        car.fail("car: $name PCM packet of ${media.size} bytes"); continue
                    }
                    car.audioPackets.computeIfAbsent(name) { AtomicInteger() }.incrementAndGet()
                    if (media.any { it != 0.toByte() }) {
                        car.audibleAudioPackets.computeIfAbsent(name) { AtomicInteger() }.incrementAndGet()
                    }
                }
            }
        }

        override fun close() = socket.close()
    }

    /** Asks the app's CarPlayTiming for the time and counts the well-formed replies. */
    private inner class TimingClient(peer: InetAddress, port: Int) : Closeable {
        private val socket = DatagramSocket(InetSocketAddress(host, 0)).apply { soTimeout = 500 }

        init {
            daemon("car timing") {
                val reply = DatagramPacket(ByteArray(64), 64)
                while (!socket.isClosed) {
                    val sent = ntpNow()
                    val request = ByteBuffer.allocate(32).put(0x80.toByte()).put(0xd2.toByte()).putShort(7)
                        .putLong(24, sent).array()
                    try {
                        socket.send(DatagramPacket(request, 32, peer, port))
                        reply.length = 64
                        socket.receive(reply)
                        val fields = ByteBuffer.wrap(reply.data, 0, reply.length)
                        if (reply.length == 32 && fields.getInt(0) == 0x80d30007.toInt() && fields.getLong(8) == sent) {
                            car.timingReplies.incrementAndGet()
                        }
                        Thread.sleep(500)
                    } catch (_: java.net.SocketTimeoutException) {
                    } catch (_: Exception) {
                        break
                    }
                }
            }
        }

        override fun close() = socket.close()
    }

    /** The car's microphone: 20 ms of 16 kHz mono PCM (a 440 Hz tone, swelling), sealed RTP. */
    private inner class MicrophoneSender(private val peer: InetAddress, private val port: Int, private val key: ByteArray) : Closeable {
        private val socket = DatagramSocket(InetSocketAddress(host, 0))

        init {
            daemon("car microphone") {
                var sequence = 0L
                var phase = 0.0
                while (!socket.isClosed) {
                    if (car.microphone) {
                        val level = 0.15 + 0.6 * (0.5 + 0.5 * sin(sequence * 2 * PI / 100))
                        val samples = ByteBuffer.allocate(640)
                        repeat(320) {
                            samples.putShort((level * 32767 * sin(phase)).toInt().toShort())
                            phase += 2 * PI * 440 / 16_000
                        }
                        val header = ByteBuffer.allocate(12).put(0x80.toByte()).put((if (sequence == 0L) 0xe4 else 100).toByte())
                            .putShort(sequence.toShort()).putInt((sequence * 320).toInt()).putInt(0x43415221).array()
                        val nonce = CarCrypto.counterNonce(sequence)
                        val sealed = CarCrypto.chacha(true, key, nonce, samples.array(), header.copyOfRange(4, 12))
                        val packet = header + sealed + nonce.copyOfRange(4, 12)
                        try { socket.send(DatagramPacket(packet, packet.size, peer, port)) } catch (_: IOException) { break }
                        sequence++
                        car.microphonePackets.incrementAndGet()
                    }
                    try { Thread.sleep(20) } catch (_: InterruptedException) { break }
                }
            }
        }

        override fun close() = socket.close()
    }

    companion object {
        const val PLIST = "application/x-apple-binary-plist"
        const val TLV = "application/pairing+tlv8"

        fun plist(value: NSDictionary): ByteArray = BinaryPropertyListWriter.writeToArray(value)
        fun parse(body: ByteArray): NSDictionary = BinaryPropertyListParser.parse(body) as NSDictionary

        /**
         * Any status but 200, 404 and 470 goes out with the phrase Error, so the 500 from serve
         * reads "500 Error" rather than the RTSP reason phrase "Internal Server Error". Only the
         * number carries meaning for a client.
         */
        fun reason(status: Int) = when (status) {
            200 -> "OK"; 404 -> "Not Found"; 470 -> "Connection Authorization Required"; else -> "Error"
        }

        fun ntpNow(): Long {
            val millis = System.currentTimeMillis()
            return ((millis / 1000 + 2_208_988_800L) shl 32) or (((millis % 1000) shl 32) / 1000)
        }

        fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }
    }
}

/** The car's half of the event channel: RTSP POST /command requests inside records. */
class CarEvents internal constructor(private val socket: Socket, shared: ByteArray) : Closeable {
    private val input = RecordInput(socket.getInputStream(), CarCrypto.hkdf(shared, "Events-Salt", "Events-Read-Encryption-Key")).buffered()
    private val output = RecordOutput(socket.getOutputStream(), CarCrypto.hkdf(shared, "Events-Salt", "Events-Write-Encryption-Key"))
    private var sequence = 0

    /** Sends one command and returns the app's RTSP status. */
    @Synchronized
    fun command(type: String, params: NSDictionary): Int {
        val body = CarReceiver.plist(NSDictionary().apply { put("type", type); put("params", params) })
        RtspMessage.write(output, "POST /command RTSP/1.0", listOf("CSeq" to "${++sequence}", "Content-Type" to CarReceiver.PLIST), body)
        val reply = RtspMessage.read(input) ?: throw EOFException("app closed the event channel")
        return reply.first.split(' ').getOrNull(1)?.toIntOrNull() ?: 0
    }

    fun hid(report: ByteArray): Int = command("hidSendReport", NSDictionary().apply { put("hidReport", NSData(report)) })

    internal fun iapOutput(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            command("iAPSendMessage", NSDictionary().apply { put("data", NSData(b.copyOfRange(off, off + len))) })
        }
    }

    override fun close() = socket.close()
}

/** Bytes the app sends with POST /command (iAPSendMessage), read by the car's network iAP2 link. */
internal class QueueInput : ChunkedInput() {
    private val queue = LinkedBlockingQueue<ByteArray>()
    @Volatile private var closed = false

    fun offer(bytes: ByteArray) { queue.offer(bytes) }

    override fun next(): ByteArray? {
        while (!closed) queue.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
        return null
    }

    override fun close() { closed = true }
}
