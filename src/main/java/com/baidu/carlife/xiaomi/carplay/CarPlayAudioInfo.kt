/*
 * Immutable description of an audio stream: codec, sample rate, channels, buffer milliseconds and
 * port.
 */
package com.baidu.carlife.xiaomi.carplay

data class CarPlayAudioInfo(
    val codec: String,
    val sampleRate: Int,
    val channels: Int,
    val bufferMs: Int,
    val port: Int
)
