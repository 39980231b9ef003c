package com.baidu.carlife.xiaomi.carplay

import android.view.KeyEvent
import com.baidu.carlife.service.CarlifeConnectService
import com.baidu.carlife.service.RemoteContact
import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog
import com.dd.plist.NSData
import com.dd.plist.NSDictionary
import com.dd.plist.NSString
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.ProtocolException
import java.net.Socket
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The receiver's event channel: the TCP connection to SETUP's eventPort.
 *
 * Wire format. Both directions are [CarPlayControlRecords] records; this side reads with
 * [CarPlaySessionKeys.eventRead] and writes with [CarPlaySessionKeys.eventWrite]. Inside them the
 * receiver sends RTSP requests `POST /command RTSP/1.0` with `CSeq` and `Content-Length` headers
 * and a binary plist body `{type, params}`; each is answered with `RTSP/1.0 200 OK`, the same
 * `CSeq` and `Content-Length: 0` (other method/path: 501). Commands:
 * - `iAPSendMessage`, `params.data` (data): iAP2 bytes from the receiver, read by
 *   [Iap2LinkProbe.runNetwork]; the replies go out as [OutgoingIapStream] commands on [control].
 * - `hidSendReport`, `params.hidReport` (data), first byte the report ID:
 *   - 1, touch: the full contact list, 6 bytes each: contact id, flags (bit 0 = down),
 *     x and y as little-endian 16-bit pixels of the main display (0..width-1, 0..height-1).
 *     They reach [CarlifeConnectService.remoteTouch] as [RemoteContact]s scaled to 0..1.
 *   - 2, key: a little-endian 16-bit HID consumer usage, 0 on release. A press of a known
 *     usage reaches [CarlifeConnectService.remoteKey] as its Android key code.
 * Other command types and report IDs are acknowledged and ignored.
 */
internal class CarPlayTouchEvents(
    private val eventTcp: Socket,
    private val keys: CarPlaySessionKeys,
    val control: RtspControl,
    private val width: Int,
    private val height: Int,
    private val certificate: X509Certificate,
    private val onFailure: () -> Unit,
    private val onStage: (String) -> Unit
) {
    private val ended = AtomicBoolean(false)
    @Volatile private var touching = false
    private var reported = false

    /** Starts the event reader and the network iAP2 link on their own threads and returns. */
    fun start() {
        val iapInput = PipedInputStream(IAP_BUFFER_BYTES)
        val iapOutput = PipedOutputStream(iapInput)
        Thread({
            try {
                readEvents(iapOutput)
                throw EOFException("车机已关闭事件通道")
            } catch (error: Exception) {
                fail("车机事件通道已断开", error)
            } finally {
                // Ends the iAP2 link too, and lifts a finger the receiver can no longer release.
                runCatching { iapOutput.close() }
                if (touching) CarlifeConnectService.remoteTouch(emptyList(), cancel = true)
            }
        }, "CarPlay events").apply {
            isDaemon = true
            start()
        }
        Thread({
            try {
                Iap2LinkProbe.runNetwork(iapInput, OutgoingIapStream(this), certificate, onStage)
            } catch (error: Exception) {
                fail("网络 iAP2 链路失败", error)
            }
        }, "CarPlay network iAP2").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Only the first failure counts. Once the session has closed the event socket, an ending
     * channel is teardown and is not reported.
     */
    private fun fail(stage: String, error: Exception) {
        if (!ended.compareAndSet(false, true) || eventTcp.isClosed) return
        ProjectionLog.failure(stage, error)
        onFailure()
    }

    /** Returns when the receiver closes the channel between requests. */
    private fun readEvents(iap: OutputStream) {
        val input = CarPlayControlRecords.input(eventTcp.getInputStream(), keys.eventRead()).buffered()
        val output = CarPlayControlRecords.output(eventTcp.getOutputStream(), keys.eventWrite())
        while (true) {
            val request = readLine(input) ?: return
            val parts = request.split(' ')
            if (parts.size != 3 || parts[2] != "RTSP/1.0") throw ProtocolException("Invalid event channel request")
            val headers = mutableMapOf<String, String>()
            while (true) {
                val line = readLine(input) ?: throw EOFException("Truncated event channel request")
                if (line.isEmpty()) break
                val separator = line.indexOf(':')
                if (separator < 1) throw ProtocolException("Invalid event channel header")
                headers[line.substring(0, separator).trim().lowercase()] = line.substring(separator + 1).trim()
            }
            val sequence = headers["cseq"]?.toIntOrNull() ?: throw ProtocolException("Event channel request has no CSeq")
            val length = headers["content-length"]?.toIntOrNull()?.takeIf { it in 0..MAX_BODY_BYTES }
                ?: if (headers["content-length"] == null) 0
                else throw ProtocolException("Invalid event channel content length")
            val body = ByteArray(length).also { DataInputStream(input).readFully(it) }
            val handled = parts[0] == "POST" && parts[1] == "/command"
            if (handled) handle(CarPlayPlist.readDictionary(body), iap)
            val status = if (handled) "200 OK" else "501 Not Implemented"
            output.write("RTSP/1.0 $status\r\nCSeq: $sequence\r\nContent-Length: 0\r\n\r\n".toByteArray(Charsets.US_ASCII))
            output.flush()
        }
    }

    private fun handle(command: NSDictionary, iap: OutputStream) {
        val params = command.objectForKey("params") as? NSDictionary
        when ((command.objectForKey("type") as? NSString)?.content) {
            "iAPSendMessage" -> (params?.objectForKey("data") as? NSData)?.bytes()?.let {
                iap.write(it)
                iap.flush()
            }
            "hidSendReport" -> (params?.objectForKey("hidReport") as? NSData)?.bytes()?.let(::report)
        }
    }

    private fun report(report: ByteArray) {
        if (!reported) {
            reported = true
            ProjectionLog.event("车机触摸 · 收到首个 HID 报告")
        }
        when (report.firstOrNull()?.toInt()) {
            TOUCH_REPORT -> {
                val contacts = contacts(report, width, height)
                touching = contacts.any { it.down }
                CarlifeConnectService.remoteTouch(contacts)
            }
            KEY_REPORT -> keyCode(report)?.let { CarlifeConnectService.remoteKey(it) }
        }
    }

    /** Null at the end of the stream before any byte of a line; CRLF ends each line. */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (line.length <= MAX_LINE_BYTES) {
            val next = input.read()
            if (next == -1) {
                if (line.isEmpty()) return null
                throw EOFException("Truncated event channel request")
            }
            if (next == '\r'.code) {
                if (input.read() != '\n'.code) throw ProtocolException("Expected RTSP CRLF")
                return line.toString()
            }
            line.append(next.toChar())
        }
        throw ProtocolException("Event channel line is too large")
    }

    companion object {
        private const val TOUCH_REPORT = 1
        private const val KEY_REPORT = 2
        private const val CONTACT_BYTES = 6
        private const val IAP_BUFFER_BYTES = 64 * 1024
        private const val MAX_LINE_BYTES = 8 * 1024
        private const val MAX_BODY_BYTES = 4 * 1024 * 1024

        /** HID consumer usages of the receiver's keys and the Android key codes they become. */
        private val keyCodes = mapOf(
            0x00B0 to KeyEvent.KEYCODE_MEDIA_PLAY,
            0x00B1 to KeyEvent.KEYCODE_MEDIA_PAUSE,
            0x00B5 to KeyEvent.KEYCODE_MEDIA_NEXT,
            0x00B6 to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            0x00CD to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            0x00CF to KeyEvent.KEYCODE_VOICE_ASSIST,
            0x0223 to KeyEvent.KEYCODE_HOME,
            0x0224 to KeyEvent.KEYCODE_BACK
        )

        /**
         * Pixels become 0..1 of the display, so x = width - 1 gives 1.0; values past the edge are
         * clamped.
         */
        fun contacts(report: ByteArray, width: Int, height: Int): List<RemoteContact> {
            if (report.isEmpty() || (report.size - 1) % CONTACT_BYTES != 0) {
                throw ProtocolException("Invalid CarPlay touch report")
            }
            fun scale(pixel: Int, size: Int) = (pixel / (size - 1).coerceAtLeast(1).toFloat()).coerceIn(0f, 1f)
            return (1 until report.size step CONTACT_BYTES).map { offset ->
                RemoteContact(
                    id = report[offset].toInt() and 0xff,
                    x = scale(report.u16le(offset + 2), width),
                    y = scale(report.u16le(offset + 4), height),
                    down = report[offset + 1].toInt() and 1 != 0
                )
            }
        }

        /** Null for a release (usage 0) and for usages without an Android key. */
        fun keyCode(report: ByteArray): Int? {
            if (report.size != 3) throw ProtocolException("Invalid CarPlay key report")
            return keyCodes[report.u16le(1)]
        }

        private fun ByteArray.u16le(offset: Int): Int =
            (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)
    }
}
