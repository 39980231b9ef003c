/*
 * Wraps SHA-512 hashing, HKDF-style derivation, X25519 agreement, Ed25519 signing and
 * ChaCha20-Poly1305 sealing with label-based nonces. It is stateless apart from a shared
 * SecureRandom used for key generation.
 */
package com.baidu.carlife.xiaomi.carplay

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object PairingCrypto {
    private val random = SecureRandom()

    fun hash(vararg fields: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-512")
        fields.forEach { digest.update(it) }
        return digest.digest()
    }

    /**
     * An HMAC-SHA512 extract with the UTF-8 salt, then one expand block over info plus 0x01,
     * truncated to 32 bytes.
     */
    fun derive(secret: ByteArray, salt: String, info: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(salt.toByteArray(), "HmacSHA512"))
        val innerKey = mac.doFinal(secret)
        mac.init(SecretKeySpec(innerKey, "HmacSHA512"))
        mac.update(info.toByteArray())
        return mac.doFinal(byteArrayOf(1)).copyOf(32)
    }

    fun signingKey(): Ed25519PrivateKeyParameters = Ed25519PrivateKeyParameters(random)
    fun ephemeralKey(): X25519PrivateKeyParameters = X25519PrivateKeyParameters(random)

    fun sharedSecret(key: X25519PrivateKeyParameters, receiverPublicKey: ByteArray): ByteArray =
        ByteArray(32).also { key.generateSecret(X25519PublicKeyParameters(receiverPublicKey, 0), it, 0) }

    fun sign(key: Ed25519PrivateKeyParameters, message: ByteArray): ByteArray =
        Ed25519Signer().run {
            init(true, key)
            update(message, 0, message.size)
            generateSignature()
        }

    fun verify(key: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
        Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(key, 0))
            update(message, 0, message.size)
            // Returns false on a bad signature rather than throwing.
            verifySignature(signature)
        }

    /**
     * The output is the ciphertext with a 16-byte tag appended; open throws AEADBadTagException if
     * the tag fails.
     */
    fun seal(key: ByteArray, nonceLabel: String, data: ByteArray): ByteArray =
        crypt(Cipher.ENCRYPT_MODE, key, nonceLabel, data)

    fun open(key: ByteArray, nonceLabel: String, data: ByteArray): ByteArray =
        crypt(Cipher.DECRYPT_MODE, key, nonceLabel, data)

    private fun crypt(mode: Int, key: ByteArray, label: String, data: ByteArray): ByteArray =
        Cipher.getInstance("ChaCha20-Poly1305").run {
            // The nonce is 4 zero bytes plus the ASCII label, so the label must be 8 characters to
            // make the required 12 bytes, or init throws.
            val nonce = ByteArray(4) + label.toByteArray(Charsets.US_ASCII)
            init(mode, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
            doFinal(data)
        }
}
