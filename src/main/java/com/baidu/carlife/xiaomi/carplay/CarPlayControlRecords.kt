/*
 * Wraps byte streams in ChaCha20-Poly1305 records, each preceded by a 2-byte little-endian length
 * that is also authenticated as associated data. input returns a stream that reads, verifies and
 * decrypts one record at a time and then hands out its plaintext. output returns a buffered stream
 * that splits writes into records of at most 1422 plaintext bytes. Each direction owns a
 * RecordCipher whose counter forms the nonce, so records must be decrypted in the order they were
 * encrypted, and one failure makes that cipher reject every later record.
 */
package com.baidu.carlife.xiaomi.carplay

import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ProtocolException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object CarPlayControlRecords {
    /**
     * Size of the Poly1305 tag that doFinal appends to the ciphertext.
     */
    private const val TAG_BYTES = 16
    /**
     * Largest plaintext per outbound record, also used as the size of the write buffer.
     */
    private const val MAX_OUTBOUND_RECORD = 1422

    fun input(stream: InputStream, readKey: ByteArray): InputStream {
        val decoder = RecordCipher(readKey, Cipher.DECRYPT_MODE)
        return object : InputStream() {
            // Holds the current decrypted record; a new record is fetched only after position
            // reaches its end.
            private var plaintext = ByteArray(0)
            private var position = 0

            override fun read(): Int {
                if (!readable()) return -1
                return plaintext[position++].toInt() and 0xFF
            }

            override fun read(destination: ByteArray, offset: Int, length: Int): Int {
                checkBounds(destination.size, offset, length)
                // A zero-length read returns at once without waiting for a record.
                if (length == 0) return 0
                if (!readable()) return -1
                val count = minOf(length, plaintext.size - position)
                plaintext.copyInto(destination, offset, position, position + count)
                position += count
                return count
            }

            // Each record: 2-byte little-endian ciphertext length (also the AAD), ciphertext, 16-byte tag.
            private fun readable(): Boolean {
                // This loops because a record with zero ciphertext bytes decrypts to empty
                // plaintext, so another record must be read.
                while (position == plaintext.size) {
                    val first = stream.read()
                    // End of stream at a record boundary ends the stream cleanly, while end of
                    // stream inside a record throws.
                    if (first == -1) return false
                    val second = stream.read()
                    if (second == -1) throw EOFException("Truncated CarPlay control record length")
                    val header = byteArrayOf(first.toByte(), second.toByte())
                    // For example, bytes 0x8E 0x05 give 1422, so 1438 bytes are read including the
                    // tag.
                    val ciphertextSize = first or (second shl 8)
                    val recordSize = ciphertextSize + TAG_BYTES
                    val record = ByteArray(recordSize)
                    var filled = 0
                    while (filled < recordSize) {
                        val read = stream.read(record, filled, recordSize - filled)
                        if (read == -1) throw EOFException("Truncated CarPlay control record")
                        filled += read
                    }
                    plaintext = decoder.process(header, record, 0, record.size)
                    position = 0
                }
                return true
            }
        }
    }

    fun output(stream: OutputStream, writeKey: ByteArray): OutputStream {
        val encoder = RecordCipher(writeKey, Cipher.ENCRYPT_MODE)
        val records = object : OutputStream() {
            override fun write(value: Int) {
                write(byteArrayOf(value.toByte()), 0, 1)
            }

            override fun write(data: ByteArray, offset: Int, length: Int) {
                checkBounds(data.size, offset, length)
                var start = offset
                val end = offset + length
                while (start < end) {
                    // A 3000-byte write becomes records of 1422, 1422 and 156 bytes.
                    val count = minOf(end - start, MAX_OUTBOUND_RECORD)
                    // The length written is the plaintext count, which equals the ciphertext
                    // length before the tag, as readable expects.
                    val header = byteArrayOf(count.toByte(), (count ushr 8).toByte())
                    val encrypted = encoder.process(header, data, start, count)
                    // encrypted already ends with the tag, so the header is its only framing.
                    stream.write(header)
                    stream.write(encrypted)
                    start += count
                }
            }

            override fun flush() = stream.flush()
        }
        // Small writes are collected until 1422 bytes are buffered or the stream is flushed.
        return BufferedOutputStream(records, MAX_OUTBOUND_RECORD)
    }

    private class RecordCipher(private val key: ByteArray, private val mode: Int) {
        /**
         * The counter advances on every call, including calls that fail.
         */
        private var counter = 0L
        private var failed = false
        private val secretKey = run {
            require(key.size == 32) { "The control record key must contain 32 bytes" }
            SecretKeySpec(key, "ChaCha20")
        }
        private val cipher = Cipher.getInstance("ChaCha20-Poly1305")

        fun process(header: ByteArray, data: ByteArray, offset: Int, length: Int): ByteArray {
            // Stopping at Long.MAX_VALUE keeps the counter from wrapping into a nonce that was
            // already used.
            if (failed || counter == Long.MAX_VALUE) {
                throw ProtocolException("CarPlay control stream requires a new session key")
            }
            // 12-byte nonce: 4 zero bytes followed by the little-endian record counter.
            val nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(4, counter++).array()
            return try {
                // The cipher is re-initialised for each record so that each record uses its own
                // nonce.
                cipher.init(mode, secretKey, IvParameterSpec(nonce))
                cipher.updateAAD(header)
                cipher.doFinal(data, offset, length)
            } catch (error: GeneralSecurityException) {
                // The failure is sticky, and every later call throws ProtocolException.
                failed = true
                throw IOException("CarPlay control record authentication failed", error)
            }
        }
    }

    private fun checkBounds(size: Int, offset: Int, length: Int) {
        // Comparing offset against size - length avoids the Int overflow that offset + length
        // could cause.
        if (offset < 0 || length < 0 || offset > size - length) throw IndexOutOfBoundsException()
    }
}
