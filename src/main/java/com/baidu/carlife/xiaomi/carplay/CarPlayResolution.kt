/*
 * Holds a screen size and an optional maximum frame rate. A null maxFps counts as 30, so it
 * matches an explicit 30 when encoder settings are compared.
 */
package com.baidu.carlife.xiaomi.carplay

data class CarPlayResolution(
    val width: Int,
    val height: Int,
    val maxFps: Int? = null,
) {
    val frameRate: Int get() = maxFps ?: DEFAULT_FRAME_RATE
    fun matchesEncoderSettings(other: CarPlayResolution): Boolean =
        width == other.width && height == other.height && frameRate == other.frameRate

    private companion object {
        private const val DEFAULT_FRAME_RATE = 30
    }
}
