package com.baidu.carlife.xiaomi.carplay

/**
 * Each call derives a key afresh from the shared secret. Nothing is cached.
 */
class CarPlaySessionKeys(private val sharedSecret: ByteArray) {
    // The receiver's write key is the key this side reads with, and the other way round.
    fun eventRead(): ByteArray =
        PairingCrypto.derive(sharedSecret, "Events-Salt", "Events-Write-Encryption-Key")

    fun eventWrite(): ByteArray =
        PairingCrypto.derive(sharedSecret, "Events-Salt", "Events-Read-Encryption-Key")

    /**
     * The connection id is part of the salt, so each stream gets its own key. For example, id 7
     * gives "DataStream-Salt7".
     */
    fun microphone(connectionId: Long): ByteArray = PairingCrypto.derive(
        sharedSecret,
        "DataStream-Salt$connectionId",
        "DataStream-Input-Encryption-Key",
    )

    fun dataStreamOutput(connectionId: Long): ByteArray = PairingCrypto.derive(
        sharedSecret,
        "DataStream-Salt$connectionId",
        "DataStream-Output-Encryption-Key",
    )
}
