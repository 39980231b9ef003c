/*
 * Sends RTSP/1.0 requests over one stream pair and reads each matching reply, one exchange at a
 * time under the object lock. Every request takes the next CSeq, its head is built from caller
 * headers plus CSeq and Content-Length, and the reply must echo that CSeq. enableEncryption can
 * replace both streams with wrapped ones once; later requests then go through them. Any I/O or
 * protocol failure during a request is logged and closes the transport, so the object cannot be
 * reused after that.
 */
package com.baidu.carlife.xiaomi.carplay

import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ProtocolException

/**
 * RTSP 控制连接：按 CSeq 串行收发请求，可切换为加密记录通道。
 */
class RtspControl(
    input: InputStream,
    output: OutputStream,
    private val transport: Closeable,
) : Closeable {
    /**
     * Reassigned by enableEncryption; buffered so readLine's byte-at-a-time reads stay cheap.
     */
    private var input: BufferedInputStream = input.buffered()
    private var output: OutputStream = output
    /**
     * Starts at 1 and grows by one per request, e.g. the first request sends CSeq 1 and the second
     * CSeq 2.
     */
    private var nextSequence = 1
    private var encrypted = false
    /**
     * Volatile so a close from another thread is seen by request's check.
     */
    @Volatile private var closed = false

    /** 切换为加密记录通道，两个方向使用各自的密钥，只能启用一次。 */
    @Synchronized
    fun enableEncryption(readKey: ByteArray, writeKey: ByteArray) {
        // Throws IllegalStateException if the connection is closed or already encrypted.
        check(!closed && !encrypted) { "RTSP encryption can only be enabled once" }
        require(!readKey.contentEquals(writeKey)) { "RTSP directions must use different keys" }
        input = CarPlayControlRecords.input(input, readKey).buffered()
        output = CarPlayControlRecords.output(output, writeKey)
        encrypted = true
    }

    @Synchronized
    fun request(
        method: String,
        target: String,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray = byteArrayOf(),
    ): RtspResponse {
        if (closed) throw IOException("RTSP connection is closed")
        // The method must be a token and the target printable ASCII without spaces, so neither can
        // break the request line apart.
        require(method.matches(TOKEN) && target.isNotEmpty() && target.all { it in '!'..'~' })
        require(body.size <= MAX_BODY_BYTES)
        headers.forEach { (name, value) ->
            require(name.matches(TOKEN) && name.lowercase() !in OWNED_HEADERS)
            // Only tab and printable ASCII are allowed, so a value cannot carry CR or LF and start
            // a new header.
            require(value.all { it == '\t' || it in ' '..'~' })
        }

        // The number is consumed before the size check and the writes, so a rejected or failed
        // request still uses it up.
        val sequence = nextSequence++
        val requestHead = buildString {
            append("$method $target RTSP/1.0\r\n")
            append("CSeq: $sequence\r\n")
            headers.forEach { (name, value) -> append("$name: $value\r\n") }
            append("Content-Length: ${body.size}\r\n")
            append("\r\n")
        }.toByteArray(Charsets.US_ASCII)
        require(requestHead.size <= MAX_HEAD_BYTES)

        val startNanos = System.nanoTime()
        // 日志只写固定的端点名，其他路径统一记为占位符。
        val endpoint = when (target) {
            "*", "/", "/info", "/auth-setup", "/pair-setup", "/pair-verify", "/setup",
            "/feedback", "/command" -> target
            else -> "<动态路径>"
        }
        // Built only from method, endpoint, CSeq and the encryption flag, so headers and body
        // never reach the log.
        val reference = "RTSP $method $endpoint · CSeq=$sequence · 加密=$encrypted"
        try {
            output.write(requestHead)
            output.write(body)
            output.flush()
            val result = readResponse(sequence)
            val elapsedMs = (System.nanoTime() - startNanos) / 1_000_000
            // Fast successful keep-alives stay out of the log: OPTIONS answered 200 in 40 ms is
            // silent, while the same reply after 1200 ms is logged.
            val keepAliveSuccess = (method == "OPTIONS" ||
                (method == "POST" && target == "/feedback")) &&
                result.status in 200..299 && elapsedMs < 1_000
            if (!keepAliveSuccess) {
                ProjectionLog.event(
                    "$reference · 状态=${result.status} · 用时=${elapsedMs}ms · 响应=${result.body.size}B",
                )
            }
            return result
        } catch (exception: IOException) {
            ProjectionLog.failure(
                "$reference · 用时=${(System.nanoTime() - startNanos) / 1_000_000}ms",
                exception,
            )
            // ProtocolException and EOFException are IOExceptions too, so a bad or partly read
            // reply also closes the connection, which would otherwise be out of step with later
            // replies.
            try {
                close()
            } catch (closeFailure: IOException) {
                // The close failure rides along as suppressed so the original exception is what
                // the caller sees.
                exception.addSuppressed(closeFailure)
            }
            throw exception
        }
    }

    private fun readResponse(sequence: Int): RtspResponse {
        val statusLine = readLine()
        // The limit keeps a reason with spaces whole: "RTSP/1.0 404 Not Found" gives "RTSP/1.0",
        // "404", "Not Found".
        val status = statusLine.split(' ', limit = 3)
        // Exactly three characters are required, so "0200" is rejected even though it parses as
        // 200.
        val statusCode = status.getOrNull(1)?.takeIf { it.length == 3 }?.toIntOrNull()
        if (status.firstOrNull() != "RTSP/1.0" || statusCode == null || statusCode !in 100..599) {
            throw ProtocolException("Invalid RTSP response status")
        }

        // Adds 2 for the CRLF that readLine strips, so the status line counts toward the head
        // limit.
        var headBytes = statusLine.length + 2
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine()
            headBytes += line.length + 2
            // Checked before the blank-line break, so the final CRLF counts as well.
            if (headBytes > MAX_HEAD_BYTES) throw ProtocolException("RTSP response headers are too large")
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            if (separator < 1) throw ProtocolException("Invalid RTSP response header")
            val name = line.substring(0, separator).lowercase()
            if (!name.matches(TOKEN)) throw ProtocolException("Invalid RTSP response header name")
            // Names are lowercased; a repeated ordinary header keeps its last value.
            val previous = headers.put(name, line.substring(separator + 1).trim())
            if (previous != null && name in OWNED_HEADERS) throw ProtocolException("Duplicate RTSP $name header")
        }

        // A missing or non-numeric CSeq fails this check too.
        if (headers["cseq"]?.toIntOrNull() != sequence) {
            throw ProtocolException("RTSP response CSeq does not match the request")
        }
        // No Content-Length means an empty body; a value that is non-numeric, negative or over 4
        // MiB throws.
        val length = headers["content-length"]?.toIntOrNull()?.takeIf { it in 0..MAX_BODY_BYTES }
            ?: if (headers["content-length"] == null) 0
            else throw ProtocolException("Invalid RTSP content length")
        val body = ByteArray(length)
        var offset = 0
        // A single read may return fewer bytes than asked, so it loops until the body is full.
        while (offset < length) {
            val read = input.read(body, offset, length - offset)
            if (read < 0) throw EOFException("Truncated RTSP response body")
            offset += read
        }
        // The reason is empty when the status line has only two parts.
        return RtspResponse(statusCode, status.getOrElse(2) { "" }, headers, body)
    }

    private fun readLine(): String {
        val line = StringBuilder()
        // Accepts up to 8192 characters before the CR; the next character would push the length
        // past the limit and end the loop.
        while (line.length <= MAX_LINE_BYTES) {
            val next = input.read()
            if (next == -1) throw EOFException("Truncated RTSP response headers")
            if (next == '\r'.code) {
                // A CR must be followed by LF; a bare LF is already rejected by the character
                // check below.
                if (input.read() != '\n'.code) throw ProtocolException("Expected RTSP CRLF")
                return line.toString()
            }
            if (next != '\t'.code && next !in ' '.code..'~'.code) {
                throw ProtocolException("Invalid character in RTSP response headers")
            }
            line.append(next.toChar())
        }
        throw ProtocolException("RTSP response line is too large")
    }

    override fun close() {
        // Repeated calls are no-ops. Not synchronized, so another thread can close the transport
        // to abort a request that is blocked reading while it holds the lock.
        if (closed) return
        closed = true
        transport.close()
    }

    private companion object {
        /**
         * Applies both to the built request head and to the received response head.
         */
        const val MAX_HEAD_BYTES = 32 * 1024
        const val MAX_LINE_BYTES = 8 * 1024
        const val MAX_BODY_BYTES = 4 * 1024 * 1024
        val TOKEN = Regex("[A-Za-z0-9!#$%&'*+.^_`|~-]+")
        val OWNED_HEADERS = setOf("cseq", "content-length")
    }
}
