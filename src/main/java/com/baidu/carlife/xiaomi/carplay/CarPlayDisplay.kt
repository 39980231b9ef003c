/*
 * Picks the main screen out of a CarPlay receiver's info plist and checks its UUID, pixel size and
 * frame rate. fromReceiverInfo reads the "displays" array and skips entries that are not
 * dictionaries. It chooses a display using type(), and builds a CarPlayResolution whose width and
 * height come from pixels(). A missing or invalid required value raises ProtocolException.
 */
package com.baidu.carlife.xiaomi.carplay

import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSString
import java.net.ProtocolException

internal data class CarPlayDisplay(
    val uuid: String,
    val resolution: CarPlayResolution
) {
    companion object {
        const val MAIN_SCREEN = 110

        fun fromReceiverInfo(info: NSDictionary): CarPlayDisplay {
            val displays = (info.objectForKey("displays") as? NSArray)
                ?.array
                ?.mapNotNull { it as? NSDictionary }
                .orEmpty()

            // Prefer the type-110 main screen; otherwise fall back to the first
            // display that has no type at all.
            val main = displays.firstOrNull { type(it) == MAIN_SCREEN.toLong() }
                ?: displays.firstOrNull { type(it) == null }
                ?: throw ProtocolException("CarPlay receiver did not advertise a main display")

            // maxFPS is optional: a missing, non-integer or non-positive value gives null, and a
            // larger value is capped at the last entry of ProjectionPreferences.frameRates.
            return CarPlayDisplay(
                uuid = (main.objectForKey("uuid") as? NSString)
                    ?.content
                    ?.takeIf(String::isNotBlank)
                    ?: throw ProtocolException("CarPlay main display has no UUID"),
                resolution = CarPlayResolution(
                    width = main.pixels("widthPixels"),
                    height = main.pixels("heightPixels"),
                    maxFps = (main.objectForKey("maxFPS") as? NSNumber)
                        ?.takeIf { it.isInteger }
                        ?.longValue()
                        ?.takeIf { it > 0 }
                        ?.coerceAtMost(ProjectionPreferences.frameRates.last.toLong())
                        ?.toInt()
                )
            )
        }

        /**
         * Yields null when "type" is absent or not a number, which is the case the fallback search
         * matches.
         */
        private fun type(display: NSDictionary) =
            (display.objectForKey("type") as? NSNumber)?.longValue()

        /**
         * A value such as 0, 1920.5 or one above the last entry of
         * ProjectionPreferences.dimensions throws rather than being clamped.
         */
        private fun NSDictionary.pixels(key: String): Int {
            // Accept only positive integers up to the largest supported dimension.
            return (objectForKey(key) as? NSNumber)
                ?.takeIf { it.isInteger }
                ?.longValue()
                ?.takeIf { it in 1L..ProjectionPreferences.dimensions.last }
                ?.toInt()
                ?: throw ProtocolException("Invalid CarPlay main display dimension: $key")
        }
    }
}
