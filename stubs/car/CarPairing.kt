// Test stand-in (not app code): the car receiver's pairing server, written from the app's
// CarPlayPairing/CarPlaySrp/PairingCrypto/PairingTlv: SRP-6a (3072-bit group, SHA-512) pair-setup
// with the PIN, Ed25519 identities, X25519 pair-verify and ChaCha20-Poly1305 sealed TLVs. A wrong
// PIN is answered with TLV error 2 (authentication), as a real receiver does.
package stubs.car

import java.io.ByteArrayOutputStream
import java.math.BigInteger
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

internal object CarCrypto {
    val random = SecureRandom()

    fun sha512(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").run { parts.forEach(::update); digest() }

    fun hkdf(secret: ByteArray, salt: String, info: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(salt.toByteArray(), "HmacSHA512"))
        val prk = mac.doFinal(secret)
        mac.init(SecretKeySpec(prk, "HmacSHA512"))
        mac.update(info.toByteArray())
        return mac.doFinal(byteArrayOf(1)).copyOf(32)
    }

    /** ChaCha20-Poly1305 with a 12-byte nonce and optional AAD. */
    fun chacha(encrypt: Boolean, key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray? = null): ByteArray =
        Cipher.getInstance("ChaCha20-Poly1305").run {
            init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
            aad?.let(::updateAAD)
            doFinal(data)
        }

    fun labelNonce(label: String) = ByteArray(4) + label.toByteArray(Charsets.US_ASCII)

    fun counterNonce(counter: Long): ByteArray =
        ByteArray(12).also { for (i in 0 until 8) it[4 + i] = (counter ushr (8 * i)).toByte() }

    fun x25519(): Pair<X25519PrivateKeyParameters, ByteArray> =
        X25519PrivateKeyParameters(random).let { it to it.generatePublicKey().encoded }

    fun shared(key: X25519PrivateKeyParameters, peer: ByteArray): ByteArray =
        ByteArray(32).also { key.generateSecret(X25519PublicKeyParameters(peer, 0), it, 0) }

    fun sign(key: Ed25519PrivateKeyParameters, message: ByteArray): ByteArray =
        Ed25519Signer().run { init(true, key); update(message, 0, message.size); generateSignature() }

    fun verify(key: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
        Ed25519Signer().run { init(false, Ed25519PublicKeyParameters(key, 0)); update(message, 0, message.size); verifySignature(signature) }

    fun tlv(vararg fields: Pair<Int, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        fields.forEach { (type, value) ->
            var offset = 0
            do {
                val n = minOf(255, value.size - offset)
                out.write(type); out.write(n); out.write(value, offset, n)
                offset += n
            } while (offset < value.size)
        }
    }.toByteArray()

    fun untlv(data: ByteArray): Map<Int, ByteArray> {
        val values = LinkedHashMap<Int, ByteArrayOutputStream>()
        var i = 0
        while (i + 2 <= data.size) {
            val type = data[i].toInt() and 0xff
            val n = data[i + 1].toInt() and 0xff
            // Fragments of one type are joined here even when other items lie between them,
            // whereas TLV8 joins only consecutive fragments of one item and keeps items apart when
            // they are split by other fields or separators.
            values.getOrPut(type) { ByteArrayOutputStream() }.write(data, i + 2, minOf(n, data.size - i - 2))
            i += 2 + n
        }
        return values.mapValues { it.value.toByteArray() }
    }
}

/** One receiver identity; controllers paired through pair-setup are kept for pair-verify. */
class CarPairing(private val pin: String, private val log: (String) -> Unit) {
    private val identifier = "CarNat-HU-Receiver".toByteArray()
    private val longTerm = Ed25519PrivateKeyParameters(CarCrypto.random)
    private val controllers = HashMap<String, ByteArray>()

    /** Per control connection state. */
    inner class Session {
        private var salt = ByteArray(0)
        private var verifier = BigInteger.ZERO
        private var secretB = BigInteger.ZERO
        private var publicB = BigInteger.ZERO
        private var sessionKey: ByteArray? = null
        private var verifyKey: X25519PrivateKeyParameters? = null
        private var verifyPublic = ByteArray(0)
        private var controllerPublic = ByteArray(0)
        private var verifyShared = ByteArray(0)
        /** The pair-verify shared secret once verify completed; the session keys derive from it. */
        var shared: ByteArray? = null
            private set

        fun setup(body: ByteArray): ByteArray {
            val request = CarCrypto.untlv(body)
            return when (request[6]?.singleOrNull()?.toInt()) {
                1 -> {
                    salt = ByteArray(16).also(CarCrypto.random::nextBytes)
                    val x = number(CarCrypto.sha512(salt, CarCrypto.sha512("Pair-Setup:$pin".toByteArray())))
                    verifier = G.modPow(x, N)
                    secretB = BigInteger(256, CarCrypto.random).setBit(255)
                    publicB = (K * verifier + G.modPow(secretB, N)).mod(N)
                    CarCrypto.tlv(6 to byteArrayOf(2), 2 to salt, 3 to pad(publicB))
                }
                3 -> {
                    val a = request[3] ?: return error(4)
                    val clientProof = request[4] ?: return error(4)
                    val publicA = number(a)
                    if (publicA.mod(N).signum() == 0) return error(4)
                    val u = number(CarCrypto.sha512(pad(publicA), pad(publicB)))
                    val secret = (publicA * verifier.modPow(u, N)).mod(N).modPow(secretB, N)
                    val key = CarCrypto.sha512(unsigned(secret))
                    val hn = CarCrypto.sha512(unsigned(N))
                    val hg = CarCrypto.sha512(unsigned(G))
                    val group = ByteArray(64) { (hn[it].toInt() xor hg[it].toInt()).toByte() }
                    val expected = CarCrypto.sha512(group, CarCrypto.sha512("Pair-Setup".toByteArray()), salt, pad(publicA), pad(publicB), key)
                    if (!MessageDigest.isEqual(expected, clientProof)) {
                        log("pair-setup: PIN proof did not match")
                        return error(4)
                    }
                    sessionKey = key
                    CarCrypto.tlv(6 to byteArrayOf(4), 4 to CarCrypto.sha512(pad(publicA), clientProof, key))
                }
                5 -> {
                    val key = sessionKey ?: return error(6)
                    val encrypt = CarCrypto.hkdf(key, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info")
                    val sub = runCatching {
                        CarCrypto.untlv(CarCrypto.chacha(false, encrypt, CarCrypto.labelNonce("PS-Msg05"), request[5]!!))
                    }.getOrElse { return error(6) }
                    val id = sub[1] ?: return error(6)
                    val ltpk = sub[3] ?: return error(6)
                    val signed = CarCrypto.hkdf(key, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info") + id + ltpk
                    if (!CarCrypto.verify(ltpk, signed, sub[10] ?: return error(6))) return error(6)
                    synchronized(controllers) { controllers[String(id)] = ltpk }
                    val mine = longTerm.generatePublicKey().encoded
                    val material = CarCrypto.hkdf(key, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info") + identifier + mine
                    val reply = CarCrypto.tlv(1 to identifier, 3 to mine, 10 to CarCrypto.sign(longTerm, material))
                    log("pair-setup: controller paired")
                    CarCrypto.tlv(6 to byteArrayOf(6), 5 to CarCrypto.chacha(true, encrypt, CarCrypto.labelNonce("PS-Msg06"), reply))
                }
                else -> error(2)
            }
        }

        fun verify(body: ByteArray): ByteArray {
            val request = CarCrypto.untlv(body)
            return when (request[6]?.singleOrNull()?.toInt()) {
                1 -> {
                    controllerPublic = request[3]?.takeIf { it.size == 32 } ?: return error(2)
                    val (key, public) = CarCrypto.x25519()
                    verifyKey = key
                    verifyPublic = public
                    verifyShared = CarCrypto.shared(key, controllerPublic)
                    val encrypt = CarCrypto.hkdf(verifyShared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
                    val proof = CarCrypto.sign(longTerm, public + identifier + controllerPublic)
                    val sealed = CarCrypto.chacha(true, encrypt, CarCrypto.labelNonce("PV-Msg02"), CarCrypto.tlv(1 to identifier, 10 to proof))
                    CarCrypto.tlv(6 to byteArrayOf(2), 3 to public, 5 to sealed)
                }
                3 -> {
                    if (verifyKey == null) return error(4)
                    val encrypt = CarCrypto.hkdf(verifyShared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
                    val sub = runCatching {
                        CarCrypto.untlv(CarCrypto.chacha(false, encrypt, CarCrypto.labelNonce("PV-Msg03"), request[5]!!))
                    }.getOrElse { return error(4) }
                    val id = sub[1] ?: return error(4)
                    val ltpk = synchronized(controllers) { controllers[String(id)] } ?: return error(4)
                    if (!CarCrypto.verify(ltpk, controllerPublic + id + verifyPublic, sub[10] ?: return error(4))) return error(4)
                    shared = verifyShared
                    log("pair-verify: controller verified")
                    CarCrypto.tlv(6 to byteArrayOf(4))
                }
                else -> error(2)
            }
        }

        private fun error(state: Int) = CarCrypto.tlv(6 to byteArrayOf(state.toByte()), 7 to byteArrayOf(2))
    }

    private companion object {
        val N = BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
                "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
                "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F" +
                "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
                "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510" +
                "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
                "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C" +
                "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
            16,
        )
        val G: BigInteger = BigInteger.valueOf(5)
        val K = number(CarCrypto.sha512(pad(N), pad(G)))

        fun number(bytes: ByteArray) = BigInteger(1, bytes)
        fun unsigned(value: BigInteger): ByteArray =
            value.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
        fun pad(value: BigInteger): ByteArray = unsigned(value).let { ByteArray(384 - it.size) + it }
    }
}
