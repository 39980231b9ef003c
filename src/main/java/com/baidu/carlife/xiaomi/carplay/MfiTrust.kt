/*
 * Accepts a certificate only if it is an end-entity certificate signed directly by one of two
 * bundled anchors, and throws on the first failed check. Cheap checks on the key, subject and
 * capabilities extension run before the anchors load. A one-certificate PKIX validation at the
 * given time then verifies the signature.
 */
package com.baidu.carlife.xiaomi.carplay

import java.security.cert.Certificate
import java.security.cert.CertPathValidator
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXCertPathChecker
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.util.Date
import kotlin.text.Regex

/** Validates the MFi 3 accessory certificate. */
object MfiTrust {
    private const val MFI3_CAPABILITIES = "1.2.840.113635.100.6.36"
    /**
     * Loaded on first use from two classpath DER files; a missing file throws
     * IllegalStateException.
     */
    private val anchors: Set<TrustAnchor> by lazy {
        listOf("00000000", "00000002").map { id ->
            val cert = checkNotNull(javaClass.getResourceAsStream("/mfi/apple-aaca-$id.der")).use {
                CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
            }
            TrustAnchor(cert, null)
        }.toSet()
    }
    /**
     * Needs a whole CN component of IPA_ plus hex digits: CN=IPA_3F2A,O=X matches, but
     * CN=IPA_3F2AX does not.
     */
    private val ACCESSORY_NAME = Regex("(?:^|,)CN=IPA_[0-9A-Fa-f]+(?:,|$)")

    fun validate(receiver: X509Certificate, at: Date = Date()) {
        val key = receiver.publicKey as? ECPublicKey
        val pointSize = key?.params?.curve?.field?.fieldSize
        val subject = receiver.subjectX500Principal.name
        // A basicConstraints of -1 means the certificate is not a CA; a non-EC key gives a null
        // size and fails.
        if (receiver.basicConstraints != -1 || pointSize != 256 ||
            !ACCESSORY_NAME.containsMatchIn(subject)) {
            throw CertPathValidatorException("Receiver is not an MFi 3 end-entity certificate")
        }

        val extension = receiver.getExtensionValue(MFI3_CAPABILITIES)
        // The raw extension value must be 36 bytes: these four prefix bytes followed by 32 more.
        if (extension?.size != 4 + 32 || !extension.copyOf(4).contentEquals(
                byteArrayOf(0x04, 0x22, 0x04, 0x20))) {
            throw CertPathValidatorException("Invalid MFi 3 capabilities extension")
        }
        val issuedBy = anchors.filter { it.trustedCert.subjectX500Principal == receiver.issuerX500Principal }
        if (issuedBy.isEmpty()) throw CertPathValidatorException("Unrecognized Apple accessory issuer")
        // Throws a certificate validity exception if a matching anchor is not valid at the given
        // time.
        issuedBy.forEach { it.trustedCert.checkValidity(at) }

        val parameters = PKIXParameters(issuedBy.toSet()).apply {
            date = at
            isRevocationEnabled = false
            // Claims the capabilities extension so that PKIX does not reject it as unrecognised
            // when it is critical.
            addCertPathChecker(object : PKIXCertPathChecker() {
                override fun init(forward: Boolean) {}
                override fun isForwardCheckingSupported() = false
                override fun getSupportedExtensions() = setOf(MFI3_CAPABILITIES)
                override fun check(certificate: Certificate, unresolved: MutableCollection<String>?) {
                    if (certificate == receiver) unresolved?.remove(MFI3_CAPABILITIES)
                }
            })
        }
        val path = CertificateFactory.getInstance("X.509")
            .generateCertPath(listOf(receiver))
        CertPathValidator.getInstance("PKIX").validate(path, parameters)
    }
}
