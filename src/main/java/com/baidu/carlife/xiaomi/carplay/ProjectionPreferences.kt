/*
 * Persists user projection settings in a private SharedPreferences file and turns them into
 * CarPlayResolution values. save writes each null field as 0, and load reads any value outside its
 * companion range as null or the default. Because 0 lies outside every range, unset fields stay
 * unset after a save and load. manualDisplayMode builds a full mode from the saved values, while
 * applyTo lays them over a receiver's mode.
 */
package com.baidu.carlife.xiaomi.carplay

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.min

data class ProjectionPreferences(
    val width: Int? = null,
    val height: Int? = null,
    val fpsLimit: Int? = null,
    val videoBitrateKbps: Int = DEFAULT_BITRATE_KBPS,
    val audioPreference: AudioPreference = AudioPreference.AUTO,
    val mediaBufferMs: Int? = null,
    val navigationBufferMs: Int? = null,
    val useCarMicrophone: Boolean = false
) {
    companion object {
        const val DEFAULT_BITRATE_KBPS = 4000
        val dimensions = 320..4096
        val frameRates = 10..120
        val videoBitrates = 1000..20_000
        val audioBuffers = 40..1000

        fun load(context: Context): ProjectionPreferences {
            val preferences = context.projectionPreferences()
            // An odd or out-of-range width, such as 1921 or 5000, is dropped to null.
            val width = preferences.readInRange("width", dimensions)
                ?.takeIf { it % 2 == 0 }
            val height = preferences.readInRange("height", dimensions)
                ?.takeIf { it % 2 == 0 }
            // A missing or unknown stored name matches no entry, which gives null and then AUTO.
            val audioPreference = AudioPreference.entries.find {
                it.name == preferences.getString("audio_preference", null)
            }
            // Width and height are only used together
            return ProjectionPreferences(
                width = width.takeIf { height != null },
                height = height.takeIf { width != null },
                fpsLimit = preferences.readInRange("fps_limit", frameRates),
                videoBitrateKbps = preferences.readInRange("video_bitrate", videoBitrates)
                    ?: DEFAULT_BITRATE_KBPS,
                audioPreference = audioPreference ?: AudioPreference.AUTO,
                mediaBufferMs = preferences.readInRange("media_buffer", audioBuffers),
                navigationBufferMs = preferences.readInRange("navigation_buffer", audioBuffers),
                useCarMicrophone = preferences.getBoolean("use_car_microphone", false)
            )
        }

        /**
         * An absent key reads as 0, which falls outside every range used here, so it becomes null.
         */
        private fun SharedPreferences.readInRange(
            key: String,
            range: IntRange
        ): Int? = getInt(key, 0).takeIf { it in range }

        private fun Context.projectionPreferences(): SharedPreferences = getSharedPreferences(
            "projection_preferences",
            Context.MODE_PRIVATE
        )
    }

    /**
     * Null unless width, height and fpsLimit are all set.
     */
    val manualDisplayMode: CarPlayResolution? get() {
        val width = width ?: return null
        val height = height ?: return null
        val maxFps = fpsLimit ?: return null
        return CarPlayResolution(width, height, maxFps)
    }

    fun applyTo(receiver: CarPlayResolution): CarPlayResolution {
        // Caps the receiver's frame rate. A limit of 30 on a 60 fps receiver gives 30, a receiver
        // without maxFps takes the limit, and no limit keeps the receiver's value.
        val limitedFps = fpsLimit?.let { limit ->
            min(limit, receiver.maxFps ?: limit)
        } ?: receiver.maxFps
        return CarPlayResolution(
            width = width ?: receiver.width,
            height = height ?: receiver.height,
            maxFps = limitedFps
        )
    }

    /**
     * commit writes synchronously and returns false if the write fails.
     */
    fun save(context: Context): Boolean = context.projectionPreferences().edit()
        .putInt("width", width ?: 0)
        .putInt("height", height ?: 0)
        .putInt("fps_limit", fpsLimit ?: 0)
        .putInt("video_bitrate", videoBitrateKbps)
        .putString("audio_preference", audioPreference.name)
        .putInt("media_buffer", mediaBufferMs ?: 0)
        .putInt("navigation_buffer", navigationBufferMs ?: 0)
        .putBoolean("use_car_microphone", useCarMicrophone)
        .commit()
}
