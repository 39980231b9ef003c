/*
 * Stores the receiver name and address, the phone Bluetooth address and the pairing pin in private
 * shared preferences, and validates them. The save methods write with commit and return whether
 * the write succeeded. Load reads the same keys back, using empty strings for missing values.
 */
package com.baidu.carlife.xiaomi.carplay

import android.content.Context
import android.content.SharedPreferences

data class ReceiverSettings(
    val name: String = "",
    val address: String = "",
    val pin: String = "",
    val receiverAddress: String = ""
) {
    /**
     * Requires a non-blank name, an address that passes validAddress and a pin that passes
     * validPin; receiverAddress is not checked.
     */
    val valid: Boolean
        get() = name.isNotBlank() && validAddress(address) && validPin(pin)

    /**
     * An empty pin falls back to DOCUMENTED_NETWORK_PIN, so load can store that
     * value as empty without changing the code used.
     */
    val networkPairingCode: String
        get() = pin.ifEmpty { DOCUMENTED_NETWORK_PIN }

    /**
     * Trims name and address before writing but stores pin and receiverAddress as given;
     * saveReceiver and savePhoneAddress write their fields untrimmed.
     */
    fun save(context: Context): Boolean = preferences(context).edit()
        .putString(NAME_KEY, name.trim())
        .putString(RECEIVER_ADDRESS_KEY, receiverAddress)
        .putString(ADDRESS_KEY, address.trim())
        .putString(PIN_KEY, pin)
        .commit()

    /**
     * Writes only the name and receiver address, leaving any stored phone address and pin
     * unchanged.
     */
    fun saveReceiver(context: Context): Boolean = preferences(context).edit()
        .putString(NAME_KEY, name)
        .putString(RECEIVER_ADDRESS_KEY, receiverAddress)
        .commit()

    fun savePhoneAddress(context: Context): Boolean = preferences(context).edit()
        .putString(ADDRESS_KEY, address)
        .commit()

    companion object {
        private const val PREFERENCES = "receiver_settings"
        private const val NAME_KEY = "name"
        private const val ADDRESS_KEY = "address"
        private const val PIN_KEY = "pin"
        private const val RECEIVER_ADDRESS_KEY = "receiverAddress"
        private const val DOCUMENTED_NETWORK_PIN = "3939"

        private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        fun load(context: Context): ReceiverSettings {
            val preferences = preferences(context)
            // A stored pin equal to the fallback code is loaded as empty, so a pin saved as "3939"
            // reads back the same as no pin and still pairs with that code.
            val savedPin = preferences.getString(PIN_KEY, "").orEmpty()
            return ReceiverSettings(
                preferences.getString(NAME_KEY, "").orEmpty(),
                preferences.getString(ADDRESS_KEY, "").orEmpty(),
                if (savedPin == DOCUMENTED_NETWORK_PIN) "" else savedPin,
                preferences.getString(RECEIVER_ADDRESS_KEY, "").orEmpty()
            )
        }

        // The trimmed value must match CarPlayScreenProbe.bluetoothAddress, and the two fixed
        // addresses below are rejected even though they match that pattern.
        fun validAddress(value: String): Boolean {
            val address = value.trim()
            return CarPlayScreenProbe.bluetoothAddress.matches(address) &&
                address != "02:00:00:00:00:00" &&
                address != "00:00:00:00:00:00"
        }

        // An empty pin is valid. Otherwise it needs at most 16 characters, only digits and dashes,
        // and at least four digits: "12-34" passes, while "123" and "12a4" fail.
        fun validPin(value: String): Boolean {
            if (value.isEmpty()) return true
            return value.length <= 16 && value.count { it in '0'..'9' } >= 4 &&
                value.all { character -> character in '0'..'9' || character == '-' }
        }
    }
}
