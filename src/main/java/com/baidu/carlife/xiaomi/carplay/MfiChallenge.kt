/*
 * Checks a 64-byte raw r||s ECDSA signature over a 32-byte challenge by re-encoding it as DER for
 * the JCA verifier. A wrong key algorithm or wrong sizes return false instead of throwing.
 */
package com.baidu.carlife.xiaomi.carplay

import java.security.PublicKey
import java.security.Signature

object MfiChallenge {
    fun verify(publicKey: PublicKey, challenge: ByteArray, compactSignature: ByteArray): Boolean {
        if (publicKey.algorithm != "EC" || challenge.size != 32 || compactSignature.size != 64)
            return false
        // Re-encode the raw r||s signature as a DER SEQUENCE of two INTEGERs.
        val derBody = derInteger(compactSignature, 0) + derInteger(compactSignature, 32)
        val der = byteArrayOf(0x30, derBody.size.toByte()) + derBody
        // NONEwithECDSA takes the challenge as the digest itself, so it is not hashed again.
        return Signature.getInstance("NONEwithECDSA").run {
            initVerify(publicKey); update(challenge); verify(der)
        }
    }

    private fun derInteger(signature: ByteArray, offset: Int): ByteArray {
        var start = offset
        // Leading zeros are stripped, but at least one byte always remains. A top-set first byte
        // gets a 0x00 prefix to stay positive, so 00 00 85… becomes 02 1F 00 85….
        while (start < offset + 31 && signature[start] == 0.toByte()) start++
        var value = signature.copyOfRange(start, offset + 32)
        if (value[0].toInt() < 0) value = byteArrayOf(0) + value
        return byteArrayOf(0x02, value.size.toByte()) + value
    }
}
