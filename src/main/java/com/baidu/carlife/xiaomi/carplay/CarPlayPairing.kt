/*
 * Runs PIN-based pair-setup and then pair-verify against the receiver as POST requests with TLV
 * bodies on the RTSP control connection. Setup proves the PIN through SRP and swaps signed
 * long-term identities. Verify then uses a fresh key exchange, checks that the receiver still
 * presents the identity learned in setup, and answers with its own signature. Only after the last
 * verify exchange does it switch the control channel to encryption. It returns session keys built
 * from the verify shared secret.
 */
package com.baidu.carlife.xiaomi.carplay

import java.net.ProtocolException
import java.security.MessageDigest
import java.util.UUID

/**
 * Pairing with the receiver over the RTSP control connection: PIN-based
 * pair-setup (SRP) followed by pair-verify. On success the control channel
 * is switched to encryption and [CarPlaySessionKeys] built from the shared
 * secret are returned.
 */
internal class CarPlayPairing(private val control: RtspControl) {
    /**
     * This identifier and the signing key below are created once per instance. The identity
     * registered in setup is signed again in verify, so both phases must run on the same object,
     * as pair does.
     */
    private val identity = UUID.randomUUID().toString().toByteArray()
    private val signingKey = PairingCrypto.signingKey()

    private class ReceiverIdentity(val identifier: ByteArray, val key: ByteArray)

    fun pair(pin: String): CarPlaySessionKeys {
        // Accepts 4 to 16 characters made only of digits and dashes, such as "1234" or
        // "123-45-678". Anything else throws IllegalArgumentException before any request is sent.
        require(pin.length in 4..16 && pin.all { it.isDigit() || it == '-' }) {
            "Enter the receiver's pairing PIN"
        }
        // Setup must finish first, because verify checks the receiver against the identifier and
        // long-term key that setup returns.
        return verify(setup(pin))
    }

    private fun setup(pin: String): ReceiverIdentity {
        // The first request carries only method 0. The reply must supply an SRP salt of 16 to 64
        // bytes and a server key of 1 to 384 bytes.
        var response = exchange("/pair-setup", 2, PairingTlv.METHOD to byteArrayOf(0))
        val salt = PairingTlv.requireField(response, PairingTlv.SALT, 16..64)
        val serverKey = PairingTlv.requireField(response, PairingTlv.PUBLIC_KEY, 1..384)
        val srp = CarPlaySrp.prove(pin, salt, serverKey)
        response = exchange("/pair-setup", 4, PairingTlv.PUBLIC_KEY to srp.publicKey, PairingTlv.PROOF to srp.clientProof)
        // The receiver's 64-byte proof is compared with MessageDigest.isEqual. A mismatch means
        // the PIN was wrong, and pairing stops with a ProtocolException.
        if (!MessageDigest.isEqual(srp.serverProof, PairingTlv.requireField(response, PairingTlv.PROOF, 64..64)))
            throw ProtocolException("Receiver's PIN proof did not match")
        val encrypt = PairingCrypto.derive(
            srp.key, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info",
        )
        val signSecret = PairingCrypto.derive(
            srp.key, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info",
        )
        val publicKey = signingKey.generatePublicKey().encoded
        // The signature covers a secret derived from the SRP key, then this controller's
        // identifier, then its public key, in that order.
        val material = signSecret + identity + publicKey
        val signed = PairingTlv.encode(
            PairingTlv.IDENTIFIER to identity,
            PairingTlv.PUBLIC_KEY to publicKey,
            PairingTlv.SIGNATURE to PairingCrypto.sign(signingKey, material),
        )
        response = exchange("/pair-setup", 6, PairingTlv.ENCRYPTED to PairingCrypto.seal(encrypt, "PS-Msg05", signed))
        // The receiver's reply is sealed with the same setup key but uses the "PS-Msg06" nonce
        // label instead of "PS-Msg05".
        val decoded = readIdentity(response, encrypt, "PS-Msg06")
        val secret = PairingCrypto.derive(
            srp.key, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info",
        )
        val receiverKey = PairingTlv.requireField(decoded, PairingTlv.PUBLIC_KEY, 32..32)
        val receiverId = PairingTlv.requireField(decoded, PairingTlv.IDENTIFIER, 1..255)
        // The receiver signs its own derived secret, identifier and 32-byte key. That key then
        // serves as the trusted long-term key for verify.
        verifySignature(decoded, receiverKey, secret + receiverId + receiverKey)
        return ReceiverIdentity(receiverId, receiverKey)
    }

    private fun verify(receiver: ReceiverIdentity): CarPlaySessionKeys {
        val curve25519 = PairingCrypto.ephemeralKey()
        val publicKey = curve25519.generatePublicKey().encoded
        // Only the fresh public key is sent here. The reply carries the receiver's fresh key and
        // an encrypted block.
        val response = exchange("/pair-verify", 2, PairingTlv.PUBLIC_KEY to publicKey)
        val receiverKey = PairingTlv.requireField(response, PairingTlv.PUBLIC_KEY, 32..32)
        val shared = PairingCrypto.sharedSecret(curve25519, receiverKey)
        val encrypt = PairingCrypto.derive(shared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
        val decoded = readIdentity(response, encrypt, "PV-Msg02")
        val receiverId = PairingTlv.requireField(decoded, PairingTlv.IDENTIFIER, 1..255)
        // A different identifier than the one learned in setup aborts the pairing.
        if (!receiver.identifier.contentEquals(receiverId)) {
            throw ProtocolException("Receiver identity changed")
        }
        // The receiver's signature covers its fresh key, its identifier and this side's fresh key.
        // It is checked with the long-term key from setup.
        verifySignature(decoded, receiver.key, receiverKey + receiverId + publicKey)
        // This side signs the same two fresh keys in the reverse order, its own key first.
        val proof = PairingCrypto.sign(signingKey, publicKey + identity + receiverKey)
        val signed = PairingTlv.encode(PairingTlv.IDENTIFIER to identity, PairingTlv.SIGNATURE to proof)
        exchange("/pair-verify", 4, PairingTlv.ENCRYPTED to PairingCrypto.seal(encrypt, "PV-Msg03", signed))
        // Both directions use the same salt with different info strings, so the read and write
        // keys differ.
        val read = PairingCrypto.derive(shared, "Control-Salt", "Control-Read-Encryption-Key")
        val write = PairingCrypto.derive(shared, "Control-Salt", "Control-Write-Encryption-Key")
        control.enableEncryption(read, write)
        return CarPlaySessionKeys(shared)
    }

    /** Opens the encrypted TLV carried in field 5 and decodes its contents. */
    private fun readIdentity(fields: Map<Int, ByteArray>, key: ByteArray, nonce: String): Map<Int, ByteArray> {
        val sealed = PairingTlv.requireField(fields, PairingTlv.ENCRYPTED, 16..8192)
        return PairingTlv.decode(PairingCrypto.open(key, nonce, sealed))
    }

    private fun verifySignature(fields: Map<Int, ByteArray>, key: ByteArray, message: ByteArray) {
        if (!PairingCrypto.verify(
                key, message, PairingTlv.requireField(fields, PairingTlv.SIGNATURE, 64..64),
            )
        ) throw ProtocolException("Receiver signature did not match")
    }

    private fun exchange(
        path: String,
        state: Int,
        vararg fields: Pair<Int, ByteArray>,
    ): Map<Int, ByteArray> {
        val headers = buildMap {
            // The header name and value depend on the path: pair-setup gets one header with "2",
            // and every other path gets another with "1".
            put(if (path == "/pair-setup") "X-Apple-HKP" else "X-Apple-PD", if (path == "/pair-setup") "2" else "1")
            put("Content-Type", "application/pairing+tlv8")
        }
        // The STATE field holds state minus one, for example 1 for exchange 2. The reply is then
        // checked by PairingTlv.response against state.
        val body = PairingTlv.encode(
            PairingTlv.STATE to byteArrayOf((state - 1).toByte()),
            *fields,
        )
        return control.request("POST", path, headers, body).let {
            // Any status outside 200..299 aborts the pairing, and the path and status are put in
            // the message.
            if (it.status !in 200..299) {
                throw ProtocolException("$path rejected by receiver (RTSP ${it.status})")
            }
            PairingTlv.response(it.body, state)
        }
    }
}
