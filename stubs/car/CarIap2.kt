// Test stand-in (not app code): the car's accessory side of the iAP2 link, as the app's
// Iap2LinkProbe expects it. It answers detection, opens the link with a SYN carrying a control
// session, identifies itself, presents its MFi certificate, signs the app's challenge and, on the
// Bluetooth link, answers the Wi-Fi request (0x5702 -> 0x5703) and the session start
// (0x4300 -> 0x4301 with its network endpoint). The network link stops after authentication.
package stubs.car

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ProtocolException
import java.nio.ByteBuffer

class CarWifi(val ssid: String, val passphrase: String, val security: Int = 2, val channel: Int = 149)

class CarIap2(
    private val accessory: CarMfi.Accessory,
    private val name: String,
    private val wifi: CarWifi?,
    private val endpoint: Pair<String, Int>?,
    private val log: (String) -> Unit,
) {
    @Volatile var authenticated = false
        private set
    @Volatile var endpointSent = false
        private set
    private var tx = 0x2b
    private var rx = 0
    private val assembler = ByteArrayOutputStream()

    private class Frame(val control: Int, val seq: Int, val ack: Int, val session: Int, val payload: ByteArray)

    /** Runs until the input ends (the stream throws when the link closes). */
    fun run(input: InputStream, output: OutputStream) {
        val reader = DataInputStream(input)
        output.write(DETECT); output.flush()
        val echo = ByteArray(6).also(reader::readFully)
        if (!echo.contentEquals(DETECT)) throw ProtocolException("car iAP2: no detection echo")
        // Link version 1, 4 outstanding, 4096 bytes, 1500 ms retransmit, 22 ms ack, 30 retries,
        // 3 cumulative acks; then sessions (id, type, version): control, file transfer, EA.
        val sync = byteArrayOf(1, 4, 0x10, 0, 0x05, 0xdc.toByte(), 0, 0x16, 30, 3, CONTROL, 0, 1, 11, 1, 1, 12, 2, 1)
        output.write(frame(0x80, tx, 0, sync, 0)); output.flush()
        val synAck = readFrame(reader)
        if (synAck.control and 0xc0 != 0xc0 || synAck.ack != tx) throw ProtocolException("car iAP2: bad SYN+ACK")
        rx = synAck.seq
        output.write(frame(0x40, tx, rx)); output.flush()
        log("iAP2 link synchronized")
        // Unlike an iAP2 link peer, which resends unacknowledged packets within the retransmit
        // timeout and retry count it announces in its SYN above, this loop never resends. It takes
        // each incoming sequence number as given without checking order or duplicates, and skips
        // ACK-only frames without comparing their ack with what it sent.
        while (true) {
            val incoming = readFrame(reader)
            if (incoming.payload.isEmpty()) continue
            rx = incoming.seq
            output.write(frame(0x40, tx, rx)); output.flush()
            if (incoming.session != CONTROL.toInt()) continue
            assembler.write(incoming.payload)
            while (true) handle(takeMessage() ?: break, output)
        }
    }

    private fun handle(message: ByteArray, output: OutputStream) {
        val id = u16(message, 4)
        val params = parameters(message)
        when (id) {
            0x1d00 -> send(output, 0x1d01,
                param(0, name.toByteArray()), param(1, "CarNat HU".toByteArray()),
                param(2, "CarNat".toByteArray()), param(3, "CN-0001".toByteArray()),
                param(4, "1.0".toByteArray()), param(5, "1.0".toByteArray()),
                param(6, ids(0x1d01, 0xaa01, 0xaa03, 0x5703, 0x4301)),
                param(7, ids(0x1d00, 0x1d02, 0xaa00, 0xaa02, 0xaa05, 0x5702, 0x4300)))
            0x1d02 -> log("iAP2 identification accepted")
            0xaa00 -> send(output, 0xaa01, param(0, accessory.certificate.encoded))
            0xaa02 -> {
                val nonce = params[0] ?: throw ProtocolException("car iAP2: challenge without nonce")
                send(output, 0xaa03, param(0, CarMfi.signDigest(accessory.key, nonce)))
            }
            0xaa05 -> { authenticated = true; log("iAP2 authenticated") }
            0x5702 -> wifi?.let {
                send(output, 0x5703, param(1, it.ssid.toByteArray()), param(2, it.passphrase.toByteArray()),
                    param(3, byteArrayOf(it.security.toByte())), param(4, byteArrayOf(it.channel.toByte())))
            }
            0x4300 -> endpoint?.let { (host, port) ->
                val w = wifi ?: CarWifi("", "")
                val session = param(0, w.ssid.toByteArray()) + param(1, w.passphrase.toByteArray()) +
                    param(2, byteArrayOf(w.channel.toByte())) + param(3, host.toByteArray(Charsets.US_ASCII)) +
                    param(4, byteArrayOf(w.security.toByte()))
                send(output, 0x4301, param(1, session), param(2, ByteBuffer.allocate(4).putInt(port).array()))
                endpointSent = true
                log("iAP2 endpoint sent $host:$port")
            }
        }
    }

    private fun send(output: OutputStream, id: Int, vararg params: ByteArray) {
        val body = params.fold(ByteArray(0), ByteArray::plus)
        val length = 6 + body.size
        val message = byteArrayOf(0x40, 0x40, (length ushr 8).toByte(), length.toByte(), (id ushr 8).toByte(), id.toByte()) + body
        tx = (tx + 1) and 0xff
        output.write(frame(0x40, tx, rx, message, CONTROL.toInt())); output.flush()
    }

    private fun takeMessage(): ByteArray? {
        val buffered = assembler.toByteArray()
        if (buffered.size < 6) return null
        val length = u16(buffered, 2)
        if (u16(buffered, 0) != 0x4040 || length < 6) throw ProtocolException("car iAP2: bad message")
        if (buffered.size < length) return null
        assembler.reset()
        assembler.write(buffered, length, buffered.size - length)
        return buffered.copyOf(length)
    }

    private fun readFrame(reader: DataInputStream): Frame {
        val start = reader.readUnsignedByte()
        val kind = reader.readUnsignedByte()
        if (start != 0xff || kind != 0x5a) throw ProtocolException("car iAP2: bad frame start")
        val length = reader.readUnsignedShort()
        if (length < 9) throw ProtocolException("car iAP2: bad frame length")
        val bytes = ByteArray(length)
        bytes[0] = 0xff.toByte(); bytes[1] = 0x5a; bytes[2] = (length ushr 8).toByte(); bytes[3] = length.toByte()
        reader.readFully(bytes, 4, length - 4)
        if (sum(bytes, 0, 9) != 0 || length > 9 && sum(bytes, 9, length) != 0) {
            throw ProtocolException("car iAP2: bad checksum")
        }
        val payload = if (length > 9) bytes.copyOfRange(9, length - 1) else ByteArray(0)
        return Frame(bytes[4].toInt() and 0xff, bytes[5].toInt() and 0xff, bytes[6].toInt() and 0xff,
            bytes[7].toInt() and 0xff, payload)
    }

    companion object {
        private val DETECT = byteArrayOf(0xff.toByte(), 0x55, 0x02, 0x00, 0xee.toByte(), 0x10)
        private const val CONTROL: Byte = 10

        fun frame(control: Int, seq: Int, ack: Int, data: ByteArray = ByteArray(0), session: Int = 0): ByteArray {
            val length = 9 + if (data.isEmpty()) 0 else data.size + 1
            return ByteArray(length).also {
                it[0] = 0xff.toByte(); it[1] = 0x5a
                it[2] = (length ushr 8).toByte(); it[3] = length.toByte()
                it[4] = control.toByte(); it[5] = seq.toByte(); it[6] = ack.toByte(); it[7] = session.toByte()
                it[8] = (-sum(it, 0, 8)).toByte()
                if (data.isNotEmpty()) {
                    data.copyInto(it, 9)
                    it[length - 1] = (-sum(data, 0, data.size)).toByte()
                }
            }
        }

        fun param(id: Int, data: ByteArray): ByteArray {
            val length = data.size + 4
            return byteArrayOf((length ushr 8).toByte(), length.toByte(), (id ushr 8).toByte(), id.toByte()) + data
        }

        private fun ids(vararg values: Int) =
            values.fold(ByteArray(0)) { all, id -> all + byteArrayOf((id ushr 8).toByte(), id.toByte()) }

        private fun parameters(message: ByteArray): Map<Int, ByteArray> {
            val values = HashMap<Int, ByteArray>()
            var index = 6
            while (index + 4 <= message.size) {
                val length = u16(message, index)
                if (length < 4 || index + length > message.size) throw ProtocolException("car iAP2: bad parameter")
                values.putIfAbsent(u16(message, index + 2), message.copyOfRange(index + 4, index + length))
                index += length
            }
            return values
        }

        private fun u16(bytes: ByteArray, at: Int) = ((bytes[at].toInt() and 0xff) shl 8) or (bytes[at + 1].toInt() and 0xff)

        private fun sum(bytes: ByteArray, from: Int, to: Int) = (from until to).sumOf { bytes[it].toInt() and 0xff } and 0xff
    }
}
