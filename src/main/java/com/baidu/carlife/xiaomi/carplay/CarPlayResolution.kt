package com.baidu.carlife.xiaomi.carplay

data class CarPlayResolution(
    val width: Int,
    val height: Int,
    val maxFps: Int? = null,
) {
    /**
     * A null maxFps counts as 30, so it matches a resolution that gives 30 explicitly.
     */
    val frameRate: Int get() = maxFps ?: FrameRate
    fun matchesEncoderSettings(other: CarPlayResolution): Boolean =
        width == other.width && height == other.height && frameRate == other.frameRate

    private companion object {
        private const val FrameRate = 30
    }
}
