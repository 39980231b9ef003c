// Test stand-in (not app code): the car's side of the encrypted record channel the app's
// CarPlayControlRecords speaks (2-byte little-endian length as AAD, ChaCha20-Poly1305 with a
// per-direction counter nonce), and the small RTSP message reader/writer the car uses on the
// control connection and on the event channel.
package stubs.car

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ProtocolException

/** An InputStream over whole chunks: next() gives the following chunk, or null at the end. */
internal abstract class ChunkedInput : InputStream() {
    private var current = ByteArray(0)
    private var position = 0

    protected abstract fun next(): ByteArray?

    override fun read(): Int = if (fill()) current[position++].toInt() and 0xff else -1

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (!fill()) return -1
        val n = minOf(len, current.size - position)
        current.copyInto(b, off, position, position + n)
        position += n
        return n
    }

    private fun fill(): Boolean {
        while (position == current.size) {
            current = next() ?: return false
            position = 0
        }
        return true
    }
}

internal class RecordInput(private val raw: InputStream, private val key: ByteArray) : ChunkedInput() {
    private var counter = 0L

    override fun next(): ByteArray? {
        val first = raw.read()
        if (first == -1) return null
        val second = raw.read()
        if (second == -1) throw EOFException("truncated record")
        val header = byteArrayOf(first.toByte(), second.toByte())
        val record = ByteArray((first or (second shl 8)) + 16)
        DataInputStream(raw).readFully(record)
        return try {
            CarCrypto.chacha(false, key, CarCrypto.counterNonce(counter++), record, header)
        } catch (error: java.security.GeneralSecurityException) {
            throw IOException("car: record authentication failed", error)
        }
    }
}

internal class RecordOutput(private val raw: OutputStream, private val key: ByteArray) : OutputStream() {
    private var counter = 0L

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    @Synchronized
    override fun write(b: ByteArray, off: Int, len: Int) {
        var start = off
        while (start < off + len) {
            val n = minOf(1024, off + len - start)
            val header = byteArrayOf(n.toByte(), (n ushr 8).toByte())
            raw.write(header + CarCrypto.chacha(true, key, CarCrypto.counterNonce(counter++), b.copyOfRange(start, start + n), header))
            start += n
        }
    }

    override fun flush() = raw.flush()
}

/** One RTSP message: a request (first = "METHOD target RTSP/1.0") or a response. */
internal class RtspMessage(val first: String, val headers: Map<String, String>, val body: ByteArray) {
    val cseq: String get() = headers["cseq"] ?: "0"

    companion object {
        /** Null when the stream ends between messages. */
        fun read(input: InputStream): RtspMessage? {
            val first = line(input) ?: return null
            val headers = HashMap<String, String>()
            while (true) {
                val line = line(input) ?: throw EOFException("truncated RTSP head")
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon < 1) throw ProtocolException("bad RTSP header")
                headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
            }
            val body = ByteArray(headers["content-length"]?.toInt() ?: 0)
            DataInputStream(input).readFully(body)
            return RtspMessage(first, headers, body)
        }

        fun write(output: OutputStream, first: String, headers: List<Pair<String, String>>, body: ByteArray) {
            val head = StringBuilder("$first\r\n")
            headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
            head.append("Content-Length: ${body.size}\r\n\r\n")
            output.write(head.toString().toByteArray(Charsets.US_ASCII) + body)
            output.flush()
        }

        private fun line(input: InputStream): String? {
            val out = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b == -1) {
                    if (out.size() == 0) return null
                    throw EOFException("truncated RTSP line")
                }
                // Lines must end in CR followed by LF: a bare LF is kept as part of the line, and
                // a CR followed by anything else throws. RTSP instead asks receivers to also
                // accept a lone CR or a lone LF as a line end.
                if (b == '\r'.code) {
                    if (input.read() != '\n'.code) throw ProtocolException("expected CRLF")
                    return out.toString(Charsets.US_ASCII)
                }
                out.write(b)
            }
        }
    }
}
