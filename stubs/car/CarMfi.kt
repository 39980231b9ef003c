// Test stand-in (not app code): the car's MFi side. It makes the run's own test anchors, puts them
// at /mfi/apple-aaca-0000000{0,2}.der on the test class path (where MfiTrust looks) and issues the
// car's MFi 3 accessory certificate from the first one, or, for refusal tests, from a look-alike
// anchor that the app does not trust. Challenges are signed with the accessory key.
package stubs.car

import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.ExtensionsGenerator
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

object CarMfi {
    class Accessory(val certificate: X509Certificate, val key: PrivateKey)

    private const val ANCHOR_NAME = "CN=CarNat Test Accessories CA 0000000%d, O=CarNat Test Anchor"
    private val random = SecureRandom()
    private var anchor: Pair<X509Certificate, PrivateKey>? = null

    /** Writes (or reuses) the test anchors on the class path and returns the issuing one. */
    @Synchronized
    fun anchor(): Pair<X509Certificate, PrivateKey> {
        anchor?.let { return it }
        val dir = File(classPathRoot(), "mfi").apply { mkdirs() }
        val keyFile = File(dir, "carnat-test-anchor.pk8")
        val files = listOf("00000000", "00000002").map { File(dir, "apple-aaca-$it.der") }
        val loaded = runCatching {
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(files[0].inputStream()) as X509Certificate
            val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
            check(files[1].isFile && matches(key, cert))
            cert to key
        }.getOrNull()
        val result = loaded ?: files.mapIndexed { index, file ->
            val pair = ecKeys()
            val name = ANCHOR_NAME.format(index * 2)
            val cert = certificate(name, X500Name(name), pair.public.encoded, pair.private, ca = true)
            file.writeBytes(cert.encoded)
            cert to pair.private
        }.first().also { keyFile.writeBytes(it.second.encoded) }
        anchor = result
        return result
    }

    /** An accessory certificate from the trusted anchor, or from an untrusted one with the same name. */
    fun accessory(trusted: Boolean = true): Accessory {
        val (anchorCert, anchorKey) = anchor()
        val issuerKey = if (trusted) anchorKey else ecKeys().private
        val pair = ecKeys()
        val serial = ByteArray(8).also(random::nextBytes).joinToString("") { "%02X".format(it) }
        val cert = certificate(
            "CN=IPA_$serial, O=CarNat Test Car", X500Name.getInstance(anchorCert.subjectX500Principal.encoded),
            pair.public.encoded, issuerKey, ca = false,
        )
        return Accessory(cert, pair.private)
    }

    /** ECDSA over a 32-byte digest, returned as raw r||s. */
    fun signDigest(key: PrivateKey, digest: ByteArray): ByteArray {
        val der = Signature.getInstance("NONEwithECDSA").run { initSign(key); update(digest); sign() }
        val sequence = ASN1Sequence.getInstance(der)
        return (0..1).map { ASN1Integer.getInstance(sequence.getObjectAt(it)).positiveValue.fixed32() }
            .reduce(ByteArray::plus)
    }

    private fun BigInteger.fixed32(): ByteArray = toByteArray().let { bytes ->
        val trimmed = bytes.copyOfRange(maxOf(0, bytes.size - 32), bytes.size)
        ByteArray(32 - trimmed.size) + trimmed
    }

    private fun ecKeys(): KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()

    /** The pair matches when a signature by the key verifies with the certificate's key. */
    private fun matches(key: PrivateKey, cert: X509Certificate): Boolean {
        val probe = ByteArray(32).also(random::nextBytes)
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(key); update(probe); sign() }
        return Signature.getInstance("SHA256withECDSA").run { initVerify(cert.publicKey); update(probe); verify(sig) }
    }

    private fun certificate(
        subject: String, issuer: X500Name, publicKey: ByteArray, issuerKey: PrivateKey, ca: Boolean,
    ): X509Certificate {
        val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val extensions = ExtensionsGenerator().apply {
            addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
            if (ca) {
                addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
            } else {
                addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature))
                // MFi 3 capabilities: an OCTET STRING of 32 bytes.
                addExtension(
                    ASN1ObjectIdentifier("1.2.840.113635.100.6.36"), false,
                    DEROctetString(ByteArray(32).also(random::nextBytes)),
                )
            }
        }.generate()
        val now = System.currentTimeMillis()
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger(63, random)))
            setIssuer(issuer)
            setSubject(X500Name(subject))
            setStartDate(Time(Date(now - 86_400_000L)))
            setEndDate(Time(Date(now + 20L * 365 * 86_400_000L)))
            setSignature(algorithm)
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey))
            setExtensions(extensions)
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(issuerKey); update(tbs.encoded); sign()
        }
        val der = DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded
        return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
    }

    /** The test resources folder on the class path (target/test-classes under Maven). */
    private fun classPathRoot(): File {
        System.getProperty("carnat.classpath.dir")?.let { return File(it) }
        val marker = CarMfi::class.java.getResource("/robolectric.properties")
            ?: error("robolectric.properties is not on the test class path")
        return File(marker.toURI()).parentFile
    }
}
