/*
 * Runs the accessory side of an iAP2 link over a pair of byte streams. It answers the detection
 * pattern, exchanges synchronization frames and requests the receiver's identity. It then checks
 * the receiver's certificate and a signature over a random challenge. On the Bluetooth path it
 * waits for Wi-Fi configuration and an endpoint message, and returns the endpoint. All link state
 * lives in locals of exchange's single read loop. takeMessage and parameters parse control
 * messages, while sendControl, frame and checksum build outgoing frames.
 */
package com.baidu.carlife.xiaomi.carplay

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ProtocolException
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Completes iAP2 synchronization and collects the network endpoint from CarPlay's StartSession.
 */
object Iap2LinkProbe {
    /**
     * Sent back unchanged once, the first time a detection frame arrives; bytes 2..5 must match
     * the four bytes that follow an incoming 0xff 0x55.
     */
    private val detection = byteArrayOf(0xff.toByte(), 0x55, 0x02, 0x00, 0xee.toByte(), 0x10)

    /**
     * Result of a Bluetooth run; wifi stays null only when neither a 0x5703 message nor the
     * endpoint message yields a configuration.
     */
    class Endpoint(
        val host: String,
        val port: Int,
        val certificate: X509Certificate,
        val wifi: ReceiverWifi?
    )

    /**
     * Passes no expected certificate, so the receiver certificate goes through MfiTrust.validate
     * and the loop runs until a 0x4301 message supplies the endpoint.
     */
    fun run(
        input: InputStream,
        output: OutputStream,
        onWifi: (ReceiverWifi) -> Unit = {},
        onStage: (String) -> Unit
    ): Endpoint = exchange(input, output, expectedCertificate = null, onWifi = onWifi, onStage = onStage)

    /** Applies the same Bluetooth-rooted certificate and challenge trust to the network iAP2 link. */
    fun runNetwork(
        input: InputStream,
        output: OutputStream,
        certificate: X509Certificate,
        onStage: (String) -> Unit
    ) {
        // With a certificate given, exchange skips every message after authentication and never
        // reaches its return, so this call ends only by an exception, such as an EOFException when
        // the stream closes.
        exchange(input, output, expectedCertificate = certificate, onWifi = {}, onStage = onStage)
    }

    /**
     * Expects this order: optional detection, synchronization, identification request, 0x1d01,
     * certificate 0xaa01, signature 0xaa03, then 0x5703 and 0x4301; any other message ID at a
     * required step throws.
     */
    private fun exchange(
        input: InputStream,
        output: OutputStream,
        expectedCertificate: X509Certificate?,
        onWifi: (ReceiverWifi) -> Unit,
        onStage: (String) -> Unit
    ): Endpoint {
        val reader = DataInputStream(input)
        // Holds the last accepted peer sequence and is echoed as the acknowledgement in every
        // outgoing frame.
        var rxSeq = 0
        // Starts at 0x63, so the first sequence number sent is 0x64.
        var txSeq = 0x63
        // Taken from the synchronization parameters; control frames whose session byte differs are
        // ignored.
        var controlSession = 0
        var detected = false
        var synchronized = false
        var identified = false
        var requestedIdentification = false
        var authenticated = false
        var actionableFeature = false
        // Together with syncReply, lets a retransmitted identical sync frame get the same reply
        // without consuming a new sequence number.
        var lastSync: ByteArray? = null
        var syncReply: ByteArray? = null
        // Joins payloads of consecutive frames so that a control message split across frames can
        // be cut out whole.
        val assembler = ByteArrayOutputStream()
        var challengeNonce: ByteArray? = null
        var receiverCertificate: X509Certificate? = null
        var wifi: ReceiverWifi? = null

        // Advances the outgoing sequence number, wrapping at one byte.
        fun nextSequence(): Int {
            txSeq = (txSeq + 1) and 0xff
            return txSeq
        }

        while (true) {
            val first = reader.readUnsignedByte()
            if (first != 0xff) throw ProtocolException("Invalid iAP2 start byte")
            when (reader.readUnsignedByte()) {
                0x55 -> {
                    val marker = ByteArray(4).also(reader::readFully)
                    if (!marker.contentEquals(detection.copyOfRange(2, 6))) {
                        throw ProtocolException("Invalid iAP2 detection marker")
                    }
                    if (!detected) {
                        output.write(detection)
                        output.flush()
                        detected = true
                        onStage("iAP2 检测已回应")
                    }
                }
                0x5a -> {
                    val length = reader.readUnsignedShort()
                    // The length counts the whole frame including the 9-byte header. 9 is a
                    // header-only acknowledgement, and 10 is rejected because its payload would
                    // hold only a checksum.
                    if (length !in 9..8192 || length == 10) {
                        throw ProtocolException("Invalid iAP2 frame length")
                    }
                    // Rebuilds the four header bytes already read, so the checksums and the sync
                    // comparison cover the full frame.
                    val frame = ByteArray(length).also {
                        it[0] = 0xff.toByte()
                        it[1] = 0x5a
                        it[2] = (length ushr 8).toByte()
                        it[3] = length.toByte()
                        reader.readFully(it, 4, length - 4)
                    }
                    // Each checksum byte is included in its own range, so a valid header or
                    // payload sums to 0 modulo 256; frame writes its checksums this way.
                    if (checksum(frame, 0, 9) != 0 || length > 9 && checksum(frame, 9, length) != 0) {
                        throw ProtocolException("Invalid iAP2 checksum")
                    }
                    val control = frame[4].toInt() and 0xff
                    val seq = frame[5].toInt() and 0xff
                    // A frame with bit 0x10 set ends the exchange.
                    if (control and 0x10 != 0) throw ProtocolException("Receiver reset the iAP2 link")
                    if (control and 0x80 != 0) {
                        // Drops the 9-byte header and the trailing payload checksum.
                        val parameters = frame.copyOfRange(9, length - 1)
                        controlSession = controlSession(parameters)
                        rxSeq = seq
                        // A sync without bit 0x40 gets our own sync back as 0xc0 with the same
                        // parameters. One with 0x40 already acknowledges ours and gets a plain
                        // acknowledgement that keeps txSeq unchanged.
                        val response = if (control and 0x40 == 0) {
                            if (lastSync?.contentEquals(frame) == true) checkNotNull(syncReply)
                            else frame(0xc0, nextSequence(), rxSeq, parameters).also {
                                lastSync = frame
                                syncReply = it
                            }
                        } else frame(0x40, txSeq, rxSeq)
                        output.write(response)
                        output.flush()
                        onStage("iAP2 链路已交换同步帧")
                        // The identity request is sent once, as soon as a sync carrying bit 0x40
                        // arrives.
                        if (control and 0x40 != 0 && !requestedIdentification) {
                            sendControl(output, nextSequence(), rxSeq, controlSession, 0x1d00)
                            requestedIdentification = true
                            onStage("已请求 iAP2 接收端身份")
                        }
                        synchronized = true
                        continue
                    }
                    // Alternatively, a header-only acknowledgement triggers the request, but only
                    // if its acknowledged sequence in byte 6 equals our latest txSeq; stale
                    // acknowledgements are skipped.
                    if (synchronized && length == 9 && control == 0x40 && !requestedIdentification) {
                        if (frame[6].toInt() and 0xff != txSeq) continue
                        sendControl(output, nextSequence(), rxSeq, controlSession, 0x1d00)
                        requestedIdentification = true
                        onStage("已请求 iAP2 接收端身份")
                        continue
                    }
                    // Ignores everything before the identity request, header-only frames, and
                    // frames on another session.
                    if (!requestedIdentification || length <= 9 || frame[7].toInt() and 0xff != controlSession) continue
                    // A repeated sequence is a retransmission: its payload is dropped but still
                    // acknowledged. Only the next number modulo 256 is accepted, so with rxSeq
                    // 0xff the next one is 0x00.
                    if (seq != rxSeq) {
                        if (seq != (rxSeq + 1) and 0xff) throw ProtocolException("Out-of-order iAP2 control frame")
                        if (assembler.size() + length - 10 > 8192) {
                            throw ProtocolException("iAP2 control message exceeds the size limit")
                        }
                        assembler.write(frame, 9, length - 10)
                        rxSeq = seq
                    }
                    // Acknowledges the frame's own sequence using the current txSeq, without
                    // advancing it.
                    output.write(frame(0x40, txSeq, seq))
                    output.flush()
                    // Processes every complete message now buffered; an incomplete tail stays in
                    // the assembler for the next frame.
                    while (true) {
                        val message = takeMessage(assembler) ?: break
                        val messageId = message.u16(4)
                        if (!identified) {
                            if (messageId != 0x1d01) throw ProtocolException("Expected receiver identification")
                            onStage("已收到 iAP2 接收端身份：${receiverIdentity(message)}")
                            // Parameter 7 is scanned as a list of 16-bit IDs for 0x5702, which
                            // later decides whether 0x5702 is sent; an odd trailing byte is
                            // ignored.
                            actionableFeature = parameters(message)[7]?.let {
                                var index = 0
                                while (index + 1 < it.size) {
                                    if (it.u16(index) == 0x5702) return@let true
                                    index += 2
                                }
                                false
                            } ?: false
                            // Answers the identity with 0x1d02, then opens authentication with
                            // 0xaa00.
                            sendControl(output, nextSequence(), rxSeq, controlSession, 0x1d02)
                            sendControl(output, nextSequence(), rxSeq, controlSession, 0xaa00)
                            identified = true
                            continue
                        }
                        if (!authenticated) {
                            // A null nonce means the certificate is still awaited; once it is set,
                            // the next message must be the signature.
                            if (challengeNonce == null) {
                                if (messageId != 0xaa01) throw ProtocolException("Expected receiver certificate")
                                val parsed = parameters(message)
                                val certificateBytes = parsed[0]
                                    ?: throw ProtocolException("Receiver did not provide a certificate")
                                val factory = CertificateFactory.getInstance("X.509")
                                // Parameter 0 may hold several certificates. Exactly one with
                                // basicConstraints below zero, meaning not a CA, must remain, or
                                // the exchange fails.
                                receiverCertificate = factory
                                    .generateCertificates(ByteArrayInputStream(certificateBytes))
                                    .filterIsInstance<X509Certificate>()
                                    .filter { it.basicConstraints < 0 }
                                    .singleOrNull()
                                    ?: throw ProtocolException("Expected one receiver end-entity certificate")
                                // The Bluetooth run checks the trust chain, while the network run
                                // demands the same DER encoding as the certificate from the
                                // earlier run.
                                if (expectedCertificate == null) {
                                    MfiTrust.validate(receiverCertificate)
                                } else if (!receiverCertificate.encoded.contentEquals(expectedCertificate.encoded)) {
                                    throw ProtocolException("Network iAP2 certificate does not match Bluetooth")
                                }
                                onStage("MFi 证书通过 Apple 配件信任链验证")
                                // A fresh 32-byte nonce is sent as parameter 0 of 0xaa02, since
                                // parameterId defaults to 0.
                                challengeNonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
                                sendControl(output, nextSequence(), rxSeq, controlSession, 0xaa02, challengeNonce)
                            } else {
                                if (messageId != 0xaa03) throw ProtocolException("Expected receiver challenge signature")
                                val signature = parameters(message)[0]
                                    ?: throw ProtocolException("Receiver signature is missing")
                                // The signature must verify over this nonce with the public key of
                                // the certificate accepted above.
                                if (!MfiChallenge.verify(checkNotNull(receiverCertificate).publicKey, challengeNonce, signature)) {
                                    throw ProtocolException("Receiver challenge signature did not match its certificate")
                                }
                                onStage("MFi 挑战签名验证通过")
                                sendControl(output, nextSequence(), rxSeq, controlSession, 0xaa05)
                                // Only the Bluetooth run goes on: it sends 0x5702 if the identity
                                // listed it, then 0x4300 with a fixed five-byte value as parameter
                                // 1.
                                if (expectedCertificate == null) {
                                    if (actionableFeature) sendControl(output, nextSequence(), rxSeq, controlSession, 0x5702)
                                    sendControl(output, nextSequence(), rxSeq, controlSession, 0x4300,
                                        byteArrayOf(0x00, 0x05, 0, 0, 0x01), 1)
                                } else {
                                    onStage("网络 iAP2 已认证")
                                }
                                authenticated = true
                            }
                            continue
                        }
                        // After authentication the network run keeps acknowledging frames but
                        // ignores their messages.
                        if (expectedCertificate != null) continue
                        when (messageId) {
                            // Only the first usable configuration is kept; if fromConfiguration
                            // returns null, a later 0x5703 is tried again.
                            0x5703 -> if (wifi == null) {
                                val config = ReceiverWifi.fromConfiguration(parameters(message))
                                wifi = config
                                if (config != null) onWifi(config)
                            }
                            0x4301 -> {
                                // Ends the exchange; without earlier Wi-Fi data, receiverEndpoint
                                // falls back to the StartSession parameters.
                                val endpoint = receiverEndpoint(message, checkNotNull(receiverCertificate), wifi)
                                onStage("已收到 CarPlay 网络端点：${endpoint.host}:${endpoint.port}")
                                return endpoint
                            }
                        }
                    }
                }
                else -> throw ProtocolException("Unknown iAP2 frame marker")
            }
        }
    }

    /**
     * The first byte must be 1, and entries of three bytes start at offset 10, so 13 bytes give
     * one entry. The first entry whose second byte is 0 and whose first byte is non-zero supplies
     * the session.
     */
    private fun controlSession(parameters: ByteArray): Int {
        if (parameters.size < 13 || parameters[0].toInt() != 1 || (parameters.size - 10) % 3 != 0) {
            throw ProtocolException("Invalid iAP2 synchronization parameters")
        }
        for (offset in 10 until parameters.size step 3) {
            val session = parameters[offset]
            if (parameters[offset + 1].toInt() == 0 && session.toInt() != 0) return session.toInt() and 0xff
        }
        throw ProtocolException("Receiver did not advertise an iAP2 control session")
    }

    /**
     * A message has a 6-byte header starting 0x4040, with its total length in bytes 2..3. For
     * example, 10 buffered bytes with length 6 return six bytes and put the other four back as the
     * new buffer start.
     */
    private fun takeMessage(stream: ByteArrayOutputStream): ByteArray? {
        val buffered = stream.toByteArray()
        if (buffered.size < 6) return null
        val length = buffered.u16(2)
        if (buffered.u16(0) != 0x4040 || length !in 6..8192) throw ProtocolException("Invalid iAP2 control message")
        if (buffered.size < length) return null
        stream.reset()
        stream.write(buffered, length, buffered.size - length)
        return buffered.copyOf(length)
    }

    /**
     * Each entry has a 16-bit length that includes its 4-byte header, then a 16-bit ID. The first
     * occurrence wins, later copies of repeatable IDs are dropped silently, and other duplicates
     * throw.
     */
    private fun parameters(
        message: ByteArray,
        offset: Int = 6,
        repeatable: Set<Int> = emptySet()
    ): Map<Int, ByteArray> {
        val values = linkedMapOf<Int, ByteArray>()
        var index = offset
        while (index < message.size) {
            if (message.size - index < 4) throw ProtocolException("Truncated iAP2 parameter")
            val length = message.u16(index)
            if (length !in 4..(message.size - index)) throw ProtocolException("Invalid iAP2 parameter")
            val id = message.u16(index + 2)
            if (!values.containsKey(id)) {
                values[id] = message.copyOfRange(index + 4, index + length)
            } else if (id !in repeatable) {
                throw ProtocolException("Duplicate iAP2 parameter")
            }
            index += length
        }
        return values
    }

    /**
     * Parameter 1 is a nested block parsed from offset 0. When it lacks ID 0 but has ID 5, idShift
     * makes the address come from ID 4 instead of 3. The host is ASCII up to the first NUL and
     * must contain only visible non-space characters.
     */
    private fun receiverEndpoint(message: ByteArray, certificate: X509Certificate, wifi: ReceiverWifi?): Endpoint {
        val config = parameters(message)
        val session = parameters(
            config[1] ?: throw ProtocolException("Missing CarPlay network parameters"),
            offset = 0,
            repeatable = setOf(3, 4)
        )
        val idShift = if (!session.containsKey(0) && session.containsKey(5)) 1 else 0
        val addressBytes = session[3 + idShift]
        val host = addressBytes?.toString(Charsets.US_ASCII)?.substringBefore('\u0000')
        if (host.isNullOrBlank() || !host.all { it.code in 0x21..0x7e }) {
            throw ProtocolException("Missing CarPlay endpoint address")
        }
        val portBytes = config[2]?.takeIf { it.size == 4 }
            ?: throw ProtocolException("Invalid CarPlay endpoint port")
        // ByteBuffer reads big-endian by default, so the four bytes 00 00 1B 58 give port 7000.
        val port = ByteBuffer.wrap(portBytes).int
        if (port !in 1..65535) throw ProtocolException("Invalid CarPlay endpoint port")
        return Endpoint(host, port, certificate, wifi ?: ReceiverWifi.fromStartSession(session, idShift))
    }

    /**
     * Names come from IDs 0 and 4, decoded as UTF-8, cut at the first NUL, stripped of control
     * characters and limited to 64 characters. A blank name throws, and an empty second part is
     * left out of the joined text.
     */
    private fun receiverIdentity(message: ByteArray): String {
        val values = parameters(message)
        fun text(id: Int): String = values[id]
            ?.toString(Charsets.UTF_8)
            ?.substringBefore('\u0000')
            ?.filterNot(Char::isISOControl)
            ?.take(64)
            .orEmpty()
        val name = text(0x00)
        if (name.isBlank()) throw ProtocolException("iAP2 receiver name is missing")
        return listOf(name, text(0x04)).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Reads a big-endian unsigned 16-bit value; the caller must ensure offset + 1 is in range.
     */
    private fun ByteArray.u16(offset: Int): Int =
        ((this[offset].toInt() and 0xff) shl 8) or (this[offset + 1].toInt() and 0xff)

    /**
     * Builds a control message and, when data is given, one parameter around it. For example, five
     * data bytes give a parameter length of 9 and a message length of 15. The message is then sent
     * as frame payload with control 0x40 on the given session.
     */
    private fun sendControl(
        output: OutputStream,
        sequence: Int,
        ack: Int,
        session: Int,
        messageId: Int,
        data: ByteArray? = null,
        parameterId: Int = 0
    ) {
        val length = if (data == null) 6 else data.size + 10
        val message = byteArrayOf(
            0x40,
            0x40,
            (length ushr 8).toByte(),
            length.toByte(),
            (messageId ushr 8).toByte(),
            messageId.toByte()
        ).let { base ->
            if (data == null) base else base + byteArrayOf(
                (data.size + 4).ushr(8).toByte(),
                (data.size + 4).toByte(),
                (parameterId ushr 8).toByte(),
                parameterId.toByte()
            ) + data
        }
        output.write(frame(0x40, sequence, ack, message, session))
        output.flush()
    }

    /**
     * Empty data gives a 9-byte header-only frame. Otherwise one checksum byte follows the data,
     * so 15 message bytes make a frame of 25.
     */
    private fun frame(control: Int, sequence: Int, ack: Int, data: ByteArray = ByteArray(0), session: Int = 0): ByteArray {
        val payloadLength = if (data.isEmpty()) 0 else data.size + 1
        val length = 9 + payloadLength
        return ByteArray(length).also {
            it[0] = 0xff.toByte()
            it[1] = 0x5a
            it[2] = (length ushr 8).toByte()
            it[3] = length.toByte()
            it[4] = control.toByte()
            it[5] = sequence.toByte()
            it[6] = ack.toByte()
            it[7] = session.toByte()
            // Negating the sum of bytes 0..7 makes bytes 0..8 total 0 modulo 256, which is what
            // the receive check requires.
            it[8] = (-checksum(it, 0, 8)).toByte()
            if (data.isNotEmpty()) {
                System.arraycopy(data, 0, it, 9, data.size)
                it[length - 1] = (-checksum(data, 0, data.size)).toByte()
            }
        }
    }

    /**
     * Adds the unsigned bytes from `from` up to but not including `to`, modulo 256.
     */
    private fun checksum(bytes: ByteArray, from: Int, to: Int): Int =
        (from until to).sumOf { bytes[it].toInt() and 0xff } and 0xff
}
