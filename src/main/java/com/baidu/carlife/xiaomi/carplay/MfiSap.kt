/*
 * Authenticates a receiver over RTSP. It sends an ephemeral public key to /auth-setup and parses
 * the reply into a receiver key, a certificate and an encrypted signature. That certificate must
 * equal the one tied to the Bluetooth receiver. The code then derives an AES-CTR key and IV from
 * the shared secret, decrypts the signature, and checks it over SHA-256 of the receiver key
 * followed by the sender key. Every failure throws ProtocolException, so a normal return means the
 * receiver passed.
 */
package com.baidu.carlife.xiaomi.carplay

import java.net.ProtocolException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object MfiSap {
    /** Runs the MFi-SAP exchange and verifies the receiver against its Bluetooth certificate. */
    fun verify(control: RtspControl, bluetoothCertificate: X509Certificate) {
        val ephemeral = PairingCrypto.ephemeralKey()
        val senderKey = ephemeral.generatePublicKey().encoded
        val headers = mapOf("Content-Type" to "application/octet-stream")
        val response = control.request(
            "POST", "/auth-setup", headers, byteArrayOf(1) + senderKey
        )
        if (response.status !in 200..299) {
            throw ProtocolException("MFi-SAP rejected by receiver (RTSP ${response.status})")
        }
        val input = ByteBuffer.wrap(response.body)
        // Forty bytes is the smallest possible reply: the 32-byte key plus two 4-byte length
        // fields.
        if (input.remaining() < 32 + 4 + 4) throw ProtocolException("Truncated MFi-SAP response")
        val receiverKey = ByteArray(32).also(input::get)
        val certificateDer = lengthPrefixed(input, 8192)
        val signature = lengthPrefixed(input, 64)
        // Trailing bytes after the signature also reject the reply.
        if (signature.size != 64 || input.hasRemaining())
            throw ProtocolException("Invalid MFi-SAP signature field")

        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificates(certificateDer.inputStream())
            .filterIsInstance<X509Certificate>()
            .filter { it.basicConstraints < 0 }
            .singleOrNull()
            ?: throw ProtocolException("Expected one MFi-SAP end-entity certificate")
        // Comparing full encodings ties this session to the receiver already authenticated over
        // Bluetooth.
        if (!MessageDigest.isEqual(bluetoothCertificate.encoded, certificate.encoded))
            throw ProtocolException("MFi-SAP certificate does not match the authenticated Bluetooth receiver")

        val shared = PairingCrypto.sharedSecret(ephemeral, receiverKey)
        val cipher = Cipher.getInstance("AES/CTR/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(legacyKey("AES-KEY", shared), "AES"),
                IvParameterSpec(legacyKey("AES-IV", shared))
            )
        }
        val encryptedDigest = cipher.doFinal(signature)
        val challenge = MessageDigest.getInstance("SHA-256")
            .digest(receiverKey + senderKey)
        if (!MfiChallenge.verify(certificate.publicKey, challenge, encryptedDigest))
            throw ProtocolException("MFi-SAP signature did not match the authenticated receiver")
    }

    /**
     * SHA-1 yields 20 bytes, and the first 16 serve as the AES-128 key or the CTR IV.
     */
    private fun legacyKey(label: String, shared: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-1")
            .digest(label.toByteArray(Charsets.US_ASCII) + shared)
            .copyOf(16)

    private fun lengthPrefixed(input: ByteBuffer, max: Int): ByteArray {
        if (input.remaining() < 4) throw ProtocolException("Missing MFi-SAP field length")
        // ByteBuffer reads big-endian by default. A length that is zero, negative, above max or
        // beyond the remaining bytes is rejected, so 100 with 60 bytes left fails.
        val size = input.int
        if (size !in 1..minOf(max, input.remaining()))
            throw ProtocolException("Invalid MFi-SAP field length")
        return ByteArray(size).also(input::get)
    }
}
