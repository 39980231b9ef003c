/*
 * Validates a binary plist before handing it to dd-plist, and returns the root only if it is a
 * dictionary. A Budget object reads the 32-byte trailer and checks the offset table. It then walks
 * the object graph from the top object, checking each marker, length and reference against the
 * offset table's position. A shared resource counter charges each object and its string or data
 * bytes. Any violation, and a non-dictionary root, ends in the same ProtocolException.
 */
package com.baidu.carlife.xiaomi.carplay

import com.dd.plist.BinaryPropertyListParser
import com.dd.plist.NSDictionary
import java.net.ProtocolException

/**
 * Reads a binary plist dictionary. The layout is first checked against size,
 * object-count, nesting-depth and resource-budget limits, then the bytes are
 * parsed with dd-plist.
 */
internal object CarPlayPlist {
    private const val MAX_BYTES = 4 * 1024 * 1024

    private const val MAX_OBJECTS = 16384

    /**
     * Checks structural and resource limits, then parses with dd-plist;
     * the root object must be a dictionary.
     */
    fun readDictionary(bytes: ByteArray): NSDictionary {
        // The 40-byte minimum is the 8-byte header plus the 32-byte trailer. It also keeps the
        // trailer reads in Budget's initializers inside the array.
        if (bytes.size < 40 || bytes.size > MAX_BYTES) invalid()
        Budget(bytes).check()
        return BinaryPropertyListParser.parse(bytes) as? NSDictionary ?: invalid()
    }

    /** All failures are reported as ProtocolException. */
    private fun invalid(): Nothing = throw ProtocolException("Binary plist exceeds CarPlay format or resource limits")

    private class Budget(private val bytes: ByteArray) {
        // The trailer holds the offset width at byte 6, the reference width at byte 7, and the
        // object count, top object and table offset at bytes 8, 16 and 24.
        private val trailer = bytes.size - 32
        private val offsetWidth = bytes[trailer + 6].toInt() and 0xFF
        private val referenceWidth = bytes[trailer + 7].toInt() and 0xFF
        private val objectCount = number(trailer + 8, 8, bytes.size)
        private val table = number(trailer + 24, 8, bytes.size)
        // Starts at 8,388,608 units. Each object costs 128 units, and each string or data element
        // costs twice its byte width.
        private var remaining = 128L shl 16
        // Counts every visit, so an object reached through several references is charged each
        // time.
        private var visits = 0

        fun check() {
            // The offset table must fit before the trailer. For example, a table at 100, a trailer
            // at 200 and width 2 allow at most 50 objects.
            if (table !in 8..trailer || offsetWidth !in 1..8 || referenceWidth !in 1..8 ||
                objectCount !in 1..MAX_OBJECTS || objectCount > (trailer - table) / offsetWidth
            ) invalid()
            visit(number(trailer + 16, 8, bytes.size), 0)
        }

        private fun visit(reference: Int, depth: Int, dictionaryKey: Boolean = false) {
            if (depth > 32 || ++visits > MAX_OBJECTS || reference !in 0 until objectCount) invalid()
            val marker = number(table + reference * offsetWidth, offsetWidth, trailer)
            // Object markers must lie after the header and before the offset table.
            if (marker !in 8 until table) invalid()
            val kind = bytes[marker].toInt().and(0xFF).ushr(4)
            val payload = bytes[marker].toInt().and(0x0F)
            // Dictionary keys must be strings.
            if (dictionaryKey && kind !in 5..7) invalid()
            remaining -= 128
            // Fixed-size kinds return their content length for the bounds check below. Containers,
            // strings and data check their own bounds and return null.
            val contentLength = when (kind) {
                0 -> null
                1 -> if (payload <= 4) (1 shl payload) else invalid()
                2 -> when (payload) { in 2..3 -> (1 shl payload); else -> invalid() }
                3 -> 8
                8 -> payload + 1
                4, 5, 6, 7, 10, 13 -> {
                    var start = marker + 1
                    var count = payload
                    // Payload 15 means the real count follows as an integer object with marker 16
                    // to 19. That marker gives a width of 1, 2, 4 or 8 bytes.
                    if (payload == 15) {
                        if (start >= table) invalid()
                        val intMarker = bytes[start++].toInt().and(0xFF)
                        if (intMarker !in 16..19) invalid()
                        val size = 1 shl (intMarker and 0x0F)
                        count = number(start, size, table)
                        start += size
                    }
                    if (kind == 10 || kind == 13) {
                        // A dictionary holds count key references followed by count value
                        // references, so its reference total is twice its count.
                        val refs = count.toLong() * if (kind == 13) 2 else 1
                        if (refs > (table - start) / referenceWidth ||
                            refs > MAX_OBJECTS - visits
                        ) invalid()
                        // The first count references of a dictionary are its keys, so only those
                        // are visited with dictionaryKey set.
                        for (i in 0 until refs.toInt()) visit(
                            number(start + i * referenceWidth, referenceWidth, table),
                            depth + 1, dictionaryKey = kind == 13 && i < count)
                    } else {
                        val width = when (kind) { 6 -> 2; 7 -> 4; else -> 1 }
                        // Kind 7 is bounded by its count alone.
                        if ((if (kind == 7) count.toLong() else count.toLong() * width) > table - start) invalid()
                        // For example, a UTF-16 string of 100 units costs 400 units here, on top
                        // of its 128.
                        remaining -= count.toLong() * width * 2
                    }
                    null
                }
                else -> invalid()
            }
            if (contentLength != null) {
                val end = marker + 1 + contentLength
                // The content must be non-empty and end no later than the start of the offset
                // table.
                if (contentLength !in 1..table - marker || end > table) invalid()
            }
            if (remaining < 0) invalid()
        }

        private fun number(from: Int, length: Int, end: Int): Int {
            // Reads a big-endian value that must lie entirely before end. Any value above
            // Int.MAX_VALUE is rejected, so 8-byte trailer fields cannot overflow Int.
            if (from < 0 || from > end - length) invalid()
            var value = 0L
            for (i in from until from + length) {
                value = (value shl 8) or (bytes[i].toLong() and 0xFF)
                if (value > Int.MAX_VALUE) invalid()
            }
            return value.toInt()
        }
    }
}
