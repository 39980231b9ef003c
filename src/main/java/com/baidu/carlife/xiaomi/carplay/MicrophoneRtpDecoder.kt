/*
 * Decrypts one RTP packet per call and returns the payload with each byte pair swapped, or null
 * for a malformed, replayed or unauthentic packet. The packet ends with a 16-byte tag and an
 * 8-byte nonce. The last accepted nonce is the only state.
 */
package com.baidu.carlife.xiaomi.carplay

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Decrypts microphone RTP packets and swaps the byte order of each 16-bit sample. */
class MicrophoneRtpDecoder(key: ByteArray) {
    private val secret = SecretKeySpec(key, "ChaCha20")
    private var lastNonce: ByteArray? = null

    fun decode(packet: ByteArray, length: Int): ByteArray? {
        // The minimum of 38 bytes is a 12-byte header, a 24-byte trailer and one 2-byte sample;
        // the version must be 2 with no padding.
        if (length !in 38..packet.size || packet[0].toInt() and 0xe0 != 0x80 ||
            packet[1].toInt() and 0x7f != CarPlayMediaAudio.PCM_TYPE) return null
        val nonceStart = length - 8
        var payloadStart = 12 + (packet[0].toInt() and 0x0f) * 4
        if (packet[0].toInt() and 0x10 != 0) {
            if (payloadStart + 4 > length - 24) return null
            // The extension length counts 32-bit words, so 2 words add 4+8 bytes; an oversized
            // length makes payloadLength fail below.
            payloadStart += 4 + ((packet[payloadStart + 2].toInt() and 0xff) * 256 +
                (packet[payloadStart + 3].toInt() and 0xff)) * 4
        }
        val payloadLength = length - payloadStart - 24
        if (payloadLength <= 0 || payloadLength % 2 != 0) return null
        val nonce = ByteArray(12).also { packet.copyInto(it, 4, nonceStart, length) }
        lastNonce?.let { previous ->
            val changed = (11 downTo 4).firstOrNull { nonce[it] != previous[it] } ?: return null
            if ((nonce[changed].toInt() and 0xff) <= (previous[changed].toInt() and 0xff)) return null
        }
        val decoded = try {
            Cipher.getInstance("ChaCha20-Poly1305").run {
                init(Cipher.DECRYPT_MODE, secret, IvParameterSpec(nonce))
                updateAAD(packet, 4, 8)
                doFinal(packet, payloadStart, nonceStart - payloadStart)
            }
        } catch (_: GeneralSecurityException) { return null }
        // Updated only after the tag verifies.
        lastNonce = nonce
        for (index in decoded.indices step 2) {
            val value = decoded[index]; decoded[index] = decoded[index + 1]; decoded[index + 1] = value
        }
        return decoded
    }
}
