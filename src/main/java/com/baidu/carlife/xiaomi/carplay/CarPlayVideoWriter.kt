/*
 * Frames an H.264 stream onto an OutputStream. Every packet is a 128-byte little-endian header
 * (length at 0, type at 4, timestamp at 8) followed by its payload. A configuration packet
 * carrying an avcC box must come first. Access units are then encrypted with ChaCha20-Poly1305,
 * while configuration and keep-alive packets are sent in clear.
 */
package com.baidu.carlife.xiaomi.carplay

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CarPlayVideoWriter(
    private val output: OutputStream,
    videoKey: ByteArray
) {
    init {
        require(videoKey.size == 32) { "The video key must contain 32 bytes" }
    }

    private val key = SecretKeySpec(videoKey, "ChaCha20")
    private val cipher = Cipher.getInstance("ChaCha20-Poly1305")
    private var configured = false
    /**
     * Set while a packet is half written; every public write refuses to run once it stays set.
     */
    private var failed = false
    /**
     * Per-key packet count used as the nonce, so no nonce repeats under this key while the writer
     * lives.
     */
    private var counter = 0L

    fun writeConfiguration(avcC: ByteArray, width: Int, height: Int) {
        check(!failed) { "The video stream must be reopened after a write failure" }
        require(avcC.isNotEmpty() && width > 0 && height > 0)
        val boxLength = 8 + avcC.size
        val box = ByteBuffer.allocate(boxLength)
            .putInt(boxLength)
            .putInt(AVCC_BOX)
            .put(avcC)
            .array()
        // The length is the box size, e.g. a 40-byte avcC gives 48. Byte 6 is set to 4, and width
        // and height follow as floats.
        val header = header(box.size, CONFIGURATION, 0L)
        header.put(6, 4)
        header.putFloat(16, width.toFloat())
        header.putFloat(20, height.toFloat())
        writePacket(header.array(), box)
        configured = true
    }

    fun writeAccessUnit(avccAccessUnit: ByteArray, ntpTimestamp: Long) {
        check(configured && !failed) { "A working video stream must send its configuration first" }
        require(avccAccessUnit.isNotEmpty())
        check(counter != Long.MAX_VALUE) { "The video stream must renegotiate its key" }
        // The length counts the 16-byte tag that doFinal appends, so a 1000-byte unit is declared
        // as 1016.
        val header = header(avccAccessUnit.size + TAG_BYTES, VIDEO, ntpTimestamp).array()
        // 12-byte nonce: four zero bytes followed by the little-endian packet counter
        val nonce = ByteBuffer.allocate(12)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putLong(4, counter++)
            .array()
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(nonce))
        // The header is authenticated data, so a changed length, type or timestamp fails
        // decryption at the receiver.
        cipher.updateAAD(header)
        val encrypted = cipher.doFinal(avccAccessUnit)
        writePacket(header, encrypted)
    }

    fun writeKeepAlive() {
        check(!failed) { "The video stream must be reopened after a write failure" }
        // Type 2 with no payload; unlike access units, it needs no prior configuration.
        val header = header(0, 2, 0L).array()
        writePacket(header, ByteArray(0))
    }

    // Stays marked as failed if any write throws
    private fun writePacket(header: ByteArray, payload: ByteArray) {
        failed = true
        output.write(header)
        output.write(payload)
        output.flush()
        failed = false
    }

    private fun header(length: Int, type: Byte, ntpTimestamp: Long): ByteBuffer =
        ByteBuffer.allocate(HEADER_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0, length)
            .put(4, type)
            .putLong(8, ntpTimestamp)

    private companion object {
        const val HEADER_BYTES = 128
        const val TAG_BYTES = 16
        const val AVCC_BOX = 0x61766343
        const val VIDEO: Byte = 0
        const val CONFIGURATION: Byte = 1
    }
}
