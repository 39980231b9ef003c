/*
 * Computes the client side of an SRP exchange over the 3072-bit group with generator 5, hashing
 * with PairingCrypto.hash. prove takes the PIN, the salt and the receiver public key B. It returns
 * A, the client proof M1, H(A, M1, K) and the session key K. pad, unsigned and number convert
 * between BigInteger and the padded or minimal byte forms that the hashes are fed.
 */
package com.baidu.carlife.xiaomi.carplay

import java.math.BigInteger
import java.net.ProtocolException
import java.security.SecureRandom

object CarPlaySrp {
    // 3072-bit SRP group prime
    val modulus = BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
            "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
            "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
            "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
            "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
            "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
            "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
            "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
            "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
            "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
            "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
            "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
        16
    )
    val generator: BigInteger = BigInteger.valueOf(5)
    private val identity = "Pair-Setup".toByteArray()
    /**
     * k = H(pad(N), pad(g)), so g = 5 is hashed as 383 zero bytes followed by 0x05.
     */
    val multiplier = number(PairingCrypto.hash(pad(modulus), pad(generator)))

    fun prove(pin: String, salt: ByteArray, serverKey: ByteArray): Proof {
        val receiverPublic = number(serverKey)
        // A B of zero, or one not below N, is rejected before any secret is derived from it.
        if (receiverPublic.signum() == 0 || receiverPublic >= modulus) {
            throw ProtocolException("Invalid receiver SRP public key")
        }
        // Bit 255 is forced on, so the private exponent always has exactly 256 significant bits.
        val senderPrivate = BigInteger(256, SecureRandom()).setBit(255)
        val senderPublic = generator.modPow(senderPrivate, modulus)
        val senderPublicBytes = pad(senderPublic)
        val password = PairingCrypto.hash(
            identity,
            byteArrayOf(':'.code.toByte()),
            pin.toByteArray()
        )
        val privateValue = number(PairingCrypto.hash(salt, password))
        val k = multiplier
        // u = H(pad(A), pad(B)); a zero u would drop the password from the exponent, so it is
        // refused.
        val scramble = number(PairingCrypto.hash(senderPublicBytes, pad(receiverPublic)))
        if (scramble.signum() == 0) {
            throw ProtocolException("Invalid SRP scramble")
        }
        val verifier = generator.modPow(privateValue, modulus)
        // mod, unlike rem, maps a negative difference into [0, N). A zero base would make the
        // secret zero for any exponent.
        val withoutVerifier = receiverPublic - (k * verifier)
        val base = withoutVerifier.mod(modulus)
        if (base.signum() == 0) {
            throw ProtocolException("Invalid SRP shared base")
        }
        val exponent = senderPrivate + (scramble * privateValue)
        val secret = base.modPow(exponent, modulus)
        // K hashes S in minimal unsigned form, while A and B in the proofs below are padded.
        val sessionKey = PairingCrypto.hash(unsigned(secret))
        val modulusHash = PairingCrypto.hash(unsigned(modulus))
        val generatorHash = PairingCrypto.hash(unsigned(generator))
        // H(N) xor H(g)
        val group = ByteArray(64) { index ->
            (modulusHash[index].toInt() xor generatorHash[index].toInt()).toByte()
        }
        // M1 = H(H(N) xor H(g), H(identity), salt, A, B, K).
        val clientProof = PairingCrypto.hash(
            group,
            PairingCrypto.hash(identity),
            salt,
            senderPublicBytes,
            pad(receiverPublic),
            sessionKey
        )
        val serverProof = PairingCrypto.hash(senderPublicBytes, clientProof, sessionKey)
        return Proof(senderPublicBytes, clientProof, serverProof, sessionKey)
    }

    fun pad(value: BigInteger): ByteArray {
        val bytes = unsigned(value)
        // Values below N always fit in 384 bytes; a longer value gives a negative array size and
        // throws.
        return ByteArray(384 - bytes.size) + bytes
    }

    fun unsigned(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        // Strips the sign byte BigInteger adds when the top bit is set: 255 gives [0x00, 0xFF],
        // kept as [0xFF]. Zero stays as [0x00].
        return if (bytes.size > 1 && bytes[0] == 0.toByte()) {
            bytes.copyOfRange(1, bytes.size)
        } else {
            bytes
        }
    }

    fun number(value: ByteArray): BigInteger = BigInteger(1, value)

    class Proof(
        val publicKey: ByteArray,
        val clientProof: ByteArray,
        val serverProof: ByteArray,
        val key: ByteArray
    )
}
