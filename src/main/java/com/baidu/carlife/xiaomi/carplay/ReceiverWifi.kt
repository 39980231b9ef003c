/*
 * Builds the receiver's Wi-Fi hotspot details from a map of numbered byte fields. The
 * start-session and configuration messages use different key layouts, and both go through one
 * parser that decodes the text and one-byte fields. A null result means the message described no
 * usable network.
 */
package com.baidu.carlife.xiaomi.carplay

import java.net.ProtocolException

class ReceiverWifi(
    val ssid: String,
    val passphrase: String,
    val security: Int,
    val channel: Int? = null
) {
    companion object {
        /**
         * Fields are read relative to offset: with offset 10, the SSID is key 10, the passphrase
         * 11, the channel 12 and the security type 14.
         */
        fun fromStartSession(fields: Map<Int, ByteArray?>, offset: Int): ReceiverWifi? = parse(
            fields[offset],
            fields[offset + 1],
            fields[offset + 4],
            fields[offset + 2]
        )

        fun fromConfiguration(fields: Map<Int, ByteArray?>): ReceiverWifi? = parse(
            fields[1],
            fields[2],
            fields[3],
            fields[4]
        )

        private fun parse(
            ssidBytes: ByteArray?,
            passwordBytes: ByteArray?,
            securityBytes: ByteArray?,
            channelBytes: ByteArray?
        ): ReceiverWifi? {
            // Text is decoded as UTF-8 and cut at the first NUL byte. A missing or empty SSID
            // yields null rather than an error.
            val ssid = ssidBytes?.toString(Charsets.UTF_8)?.substringBefore('\u0000')
                ?.takeIf(String::isNotEmpty) ?: return null
            val passphrase = passwordBytes?.toString(Charsets.UTF_8)
                ?.substringBefore('\u0000').orEmpty()
            // Without a security field, a passphrase implies WPA2; no passphrase yields no network.
            val security = securityBytes?.singleOrNull()?.toUByte()?.toInt()
                ?: when {
                    // A security field that is present but is not exactly one byte is rejected
                    // instead of being guessed.
                    securityBytes != null -> throw ProtocolException("Invalid CarPlay Wi-Fi security type")
                    passphrase.isEmpty() -> return null
                    else -> 2
                }
            // The single byte is read unsigned, so 0x95 becomes 149. A value of 0, a missing field
            // or a field of another length leaves the channel unknown.
            val channel = channelBytes?.singleOrNull()?.toUByte()?.toInt()?.takeIf { it != 0 }
            return ReceiverWifi(ssid, passphrase, security, channel)
        }
    }
}
