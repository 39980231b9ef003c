/*
 * Defines two ways a connection can start, each with display texts. The chosen mode is kept in
 * private preferences, and a device id is derived from the Android id.
 */
package com.baidu.carlife.xiaomi.carplay

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale

enum class ConnectionMode(val label: String, val summary: String) {
    CAR_WITH(
        label = "CarWith 发起（推荐）",
        summary = "通过 CarWith 发起连接，支持连接到车载蓝牙时自动启动"
    ),
    MANUAL(
        label = "CarNat 接管",
        summary = "手动通过 CarNat 发起连接"
    );

    fun save(context: Context) {
        preferences(context).edit().putString("mode", name).apply()
    }

    companion object {
        private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("connection_mode", Context.MODE_PRIVATE)

        fun load(context: Context): ConnectionMode {
            val saved = preferences(context).getString("mode", null)
            // A missing or unrecognised saved name falls back to CAR_WITH.
            return entries.firstOrNull { it.name == saved } ?: CAR_WITH
        }

        /** Derives a stable, locally administered unicast MAC-style id from the Android id. */
        fun automaticDeviceId(context: Context): String {
            val androidId = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            )
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("CarNat:$androidId".toByteArray())
            return digest.copyOf(6).apply {
                // Keeps bits 7..2 of the first digest byte, clears bit 0 and sets bit 1, so 0xA7
                // becomes 0xA6. The first six bytes are printed as upper-case hex pairs joined by
                // colons.
                this[0] = ((this[0].toInt() and 0xFC) or 0x02).toByte()
            }.joinToString(":") { "%02X".format(Locale.ROOT, it.toInt() and 0xFF) }
        }
    }
}
