/*
 * Turns tags like v1.2 or 1.2.3 into numeric versions compared field by field: major, then minor,
 * then patch.
 */
package com.baidu.carlife.xiaomi.update

import kotlin.comparisons.compareValuesBy

internal data class ReleaseVersion(
    val major: Int,
    val minor: Int,
    val patch: Int
) : Comparable<ReleaseVersion> {
    override fun compareTo(other: ReleaseVersion): Int = compareValuesBy(
        this,
        other,
        ReleaseVersion::major,
        ReleaseVersion::minor,
        ReleaseVersion::patch
    )

    companion object {
        private val stableTag = Regex("""[vV]?(\d+)\.(\d+)(?:\.(\d+))?""")

        fun parse(tag: String): ReleaseVersion? {
            // Unversioned tags and prerelease suffixes are not candidates for the updater.
            val groups = stableTag.matchEntire(tag)?.groupValues ?: return null
            // A digit run too large for an Int rejects the tag.
            val major = groups[1].toIntOrNull() ?: return null
            val minor = groups[2].toIntOrNull() ?: return null
            // An unmatched patch group is an empty string and counts as 0, so "v2.5" parses as
            // 2.5.0.
            val patch = groups[3].ifEmpty { "0" }.toIntOrNull() ?: return null
            return ReleaseVersion(major, minor, patch)
        }
    }
}
