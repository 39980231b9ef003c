/*
 * Groups optional details about a receiver link: resolution, Wi-Fi, addresses, port and audio
 * streams, each defaulting to null, or to an empty list for phoneIps.
 */
package com.baidu.carlife.xiaomi.carplay

data class ReceiverDiagnostics(
    val resolution: CarPlayResolution? = null,
    val wifi: ReceiverWifi? = null,
    val receiverName: String? = null,
    val receiverAddress: String? = null,
    val phoneAddress: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val wifiInterface: String? = null,
    val phoneIps: List<String> = emptyList(),
    val mediaAudio: CarPlayAudioInfo? = null,
    val navigationAudio: CarPlayAudioInfo? = null
)
