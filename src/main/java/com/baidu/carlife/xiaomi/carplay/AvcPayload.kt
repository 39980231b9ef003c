/*
 * Converts H.264 parameter sets and access units into the length-prefixed forms used by an AVC
 * decoder configuration. configuration collects SPS and PPS NAL units from inputs that may each be
 * an AVCDecoderConfigurationRecord, an Annex B stream or one raw NAL, then writes a new record.
 * accessUnit returns data unchanged when it already parses as 4-byte length-prefixed NAL units,
 * and otherwise splits Annex B start codes and writes each unit behind a 4-byte big-endian length.
 * Both bound input and output sizes, and malformed data fails a require with
 * IllegalArgumentException.
 */
package com.baidu.carlife.xiaomi.carplay

import java.nio.ByteBuffer

internal object AvcPayload {
    /**
     * Upper bound on the combined SPS and PPS input and on the built record.
     */
    const val MAX_CONFIGURATION_BYTES = 64 * 1024
    /**
     * Upper bound on an access unit, both before and after conversion.
     */
    const val MAX_ACCESS_UNIT_BYTES = 4 * 1024 * 1024

    // Builds an AVCDecoderConfigurationRecord from SPS/PPS given as Annex B, raw NAL or an existing record.
    fun configuration(spsBuffer: ByteBuffer, ppsBuffer: ByteBuffer?): ByteArray {
        require(spsBuffer.remaining().toLong() + (ppsBuffer?.remaining() ?: 0) <= MAX_CONFIGURATION_BYTES)
        val spsData = spsBuffer.copyBytes()
        val ppsData = ppsBuffer?.copyBytes()
        val spsEntries = parameterSets(spsData)
        val ppsEntries = ppsData?.let(::parameterSets).orEmpty()
        val allSets = spsEntries + ppsEntries
        // The NAL unit type is in the low five bits: 7 is SPS and 8 is PPS. Other types are
        // dropped, and an SPS that arrives in the PPS buffer is still counted.
        val spsSets = allSets.filter { (it[0].toInt() and 0x1F) == 7 }
        val ppsSets = allSets.filter { (it[0].toInt() and 0x1F) == 8 }
        // The record stores the SPS count in five bits and the PPS count in one byte.
        require(spsSets.size in 1..31 && ppsSets.size in 1..255) { "Missing AVC SPS or PPS" }
        // Bytes 1 to 3 of the first SPS are copied into the record header, and each set must fit
        // the 16-bit length field.
        require(spsSets.first().size >= 4 && allSets.all { it.size <= 0xFFFF }) { "Invalid AVC parameter set" }

        val first = spsSets.first()
        // The 7 bytes are the 5-byte header plus the SPS and PPS count bytes. One 10-byte SPS and
        // one 4-byte PPS give 7 + 12 + 6 = 25.
        val size = 7 + (spsSets + ppsSets).sumOf { 2 + it.size }
        require(size <= MAX_CONFIGURATION_BYTES)
        val output = ByteBuffer.allocate(size)
        output.put(1).put(first[1]).put(first[2]).put(first[3])
        // 0xFF sets the reserved bits with lengthSizeMinusOne = 3, so NAL lengths are 4 bytes,
        // matching accessUnit. 0xE0 supplies the reserved bits above the SPS count.
        output.put(0xFF.toByte()).put((0xE0 or spsSets.size).toByte())
        spsSets.forEach { output.putShort(it.size.toShort()).put(it) }
        output.put(ppsSets.size.toByte())
        ppsSets.forEach { output.putShort(it.size.toShort()).put(it) }
        return output.array()
    }

    // Returns the access unit with 4-byte length prefixes, converting from Annex B if needed.
    fun accessUnit(buffer: ByteBuffer): ByteArray {
        val input = buffer.duplicate()
        require(input.remaining() in 1..MAX_ACCESS_UNIT_BYTES)
        // This check runs first, so any input whose lengths chain exactly to its end is returned
        // as is.
        if (isLengthPrefixed(input)) {
            return input.copyBytes()
        }

        val sourceData = input.copyBytes()
        // An empty split means the data does not begin with a start code, so it is rejected.
        val units = splitAnnexB(sourceData).takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Invalid AVC access unit")
        val size = units.sumOf { 4 + it.size }
        require(size <= MAX_ACCESS_UNIT_BYTES)
        val output = ByteBuffer.allocate(size)
        units.forEach { output.putInt(it.size).put(it) }
        return output.array()
    }

    private fun parameterSets(bytes: ByteArray): List<ByteArray> {
        require(bytes.isNotEmpty()) { "Empty AVC parameter set" }
        // A leading byte of 1 is read as a configuration record version.
        if (bytes[0] == 1.toByte()) {
            return readConfiguration(bytes)
        }
        val annexB = splitAnnexB(bytes)
        // Without a start code, the whole buffer is taken as a single raw NAL.
        return annexB.ifEmpty { listOf(bytes) }
    }

    private fun readConfiguration(bytes: ByteArray): List<ByteArray> {
        require(bytes.size >= 7) { "Truncated AVC configuration" }
        val input = ByteBuffer.wrap(bytes)
        // Skips version, profile, compatibility, level and the length-size byte.
        input.position(5)
        val spsCount = input.get().toInt() and 0x1F
        val result = ArrayList<ByteArray>(spsCount)
        repeat(spsCount) { result.add(readParameterSet(input)) }
        require(input.hasRemaining()) { "Missing AVC picture parameter sets" }
        // The PPS count uses the full byte, unlike the 5-bit SPS count.
        val ppsCount = input.get().toInt() and 0xFF
        repeat(ppsCount) { result.add(readParameterSet(input)) }
        return result
    }

    private fun readParameterSet(input: ByteBuffer): ByteArray {
        require(input.remaining() >= 2) { "Truncated AVC parameter set length" }
        // Reads an unsigned big-endian 16-bit length.
        val length = input.short.toInt() and 0xFFFF
        // Zero lengths and lengths that overrun the buffer are rejected.
        require(length in 1..input.remaining()) { "Invalid AVC parameter set length" }
        return ByteArray(length).also(input::get)
    }

    private fun isLengthPrefixed(source: ByteBuffer): Boolean {
        val input = source.duplicate()
        if (!input.hasRemaining()) return false
        while (input.hasRemaining()) {
            if (input.remaining() < 4) return false
            val length = input.int
            // For example, 00 00 00 02 AA BB is accepted. A length of 3 in its place fails, as
            // does any trailing remainder shorter than 4 bytes.
            if (length <= 0 || length > input.remaining()) return false
            input.position(input.position() + length)
        }
        return true
    }

    /**
     * Caps the number of split units so hostile input cannot grow the list without bound.
     */
    private const val MAX_ANNEX_B_UNITS = 4096

    // Returns an empty list when the data does not start with an Annex B start code.
    private fun splitAnnexB(data: ByteArray): List<ByteArray> {
        val units = ArrayList<ByteArray>()
        var unitStart = -1
        var zeros = 0
        var index = 0
        while (index < data.size) {
            when {
                // Counts the run of zero bytes that could form the next start code.
                data[index] == 0.toByte() -> zeros++
                data[index] == 1.toByte() && zeros >= 2 -> {
                    val startCodeStart = index - zeros
                    // Data whose first start code is not at offset 0 is not treated as Annex B.
                    if (unitStart < 0 && startCodeStart != 0) return emptyList()
                    if (unitStart >= 0) {
                        require(startCodeStart > unitStart) { "Empty Annex B NAL unit" }
                        require(units.size < MAX_ANNEX_B_UNITS) { "Too many AVC NAL units" }
                        units.add(data.copyOfRange(unitStart, startCodeStart))
                    }
                    // The next unit begins just after the 1 byte.
                    unitStart = index + 1
                    zeros = 0
                }
                else -> zeros = 0
            }
            index++
        }
        if (unitStart >= 0) {
            // Trailing zero bytes are trimmed from the last unit.
            val end = data.size - zeros
            require(end > unitStart) { "Empty Annex B NAL unit" }
            require(units.size < MAX_ANNEX_B_UNITS) { "Too many AVC NAL units" }
            units.add(data.copyOfRange(unitStart, end))
        }
        return units
    }

    private fun ByteBuffer.copyBytes(): ByteArray {
        val output = ByteArray(remaining())
        // Reads through a duplicate so the source buffer's position is not moved.
        duplicate().get(output)
        return output
    }
}
