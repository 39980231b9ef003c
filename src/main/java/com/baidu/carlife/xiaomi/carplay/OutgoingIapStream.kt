/*
 * Turns each write into one iAP2 message. The bytes are wrapped in a binary plist iAPSendMessage
 * command and posted to /command, and any non-2xx status throws ProtocolException.
 */
package com.baidu.carlife.xiaomi.carplay

import com.dd.plist.BinaryPropertyListWriter
import com.dd.plist.NSData
import com.dd.plist.NSDictionary
import java.io.OutputStream
import java.net.ProtocolException

internal class OutgoingIapStream(private val touchEvents: CarPlayTouchEvents) : OutputStream() {
    /**
     * A single byte becomes its own request, since nothing is buffered.
     */
    override fun write(value: Int) = write(byteArrayOf(value.toByte()))

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        val command = NSDictionary().apply {
            put("type", "iAPSendMessage")
            put(
                "params",
                NSDictionary().apply {
                    // Only the written slice is copied into the message.
                    put("data", NSData(buffer.copyOfRange(offset, offset + length)))
                }
            )
        }
        val response = touchEvents.control.request(
            "POST",
            "/command",
            mapOf("Content-Type" to "application/x-apple-binary-plist"),
            BinaryPropertyListWriter.writeToArray(command)
        )
        if (response.status !in 200..299) {
            throw ProtocolException("iAP2 command rejected: ${response.status}")
        }
    }
}
