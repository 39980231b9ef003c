/*
 * Builds and parses the type-length-value byte records exchanged during receiver pairing. A value
 * longer than 255 bytes is split into consecutive segments of the same type, and decode joins them
 * back together. A receiver reply goes through response, which decodes it and rejects an ERROR
 * reply or a wrong STATE value. Single fields are then taken out with requireField, which checks
 * their size.
 */
package com.baidu.carlife.xiaomi.carplay

import java.io.ByteArrayOutputStream
import java.net.ProtocolException
import kotlin.math.min

object PairingTlv {
    const val METHOD = 0x00
    const val IDENTIFIER = 0x01
    const val SALT = 0x02
    const val PUBLIC_KEY = 0x03
    const val PROOF = 0x04
    const val ENCRYPTED = 0x05
    const val STATE = 0x06
    const val ERROR = 0x07
    const val SIGNATURE = 0x0a

    fun encode(vararg fields: Pair<Int, ByteArray>): ByteArray {
        val output = ByteArrayOutputStream()
        fields.forEach { (type, value) ->
            var offset = 0
            do {
                // A 300-byte value yields segments of 255 and 45 bytes, 304 bytes in all with
                // headers; an empty value still writes one header with length 0, because the
                // do-while body runs once.
                val length = min(255, value.size - offset)
                output.write(type)
                output.write(length)
                output.write(value, offset, length)
                offset += length
            } while (offset < value.size)
        }
        return output.toByteArray()
    }

    fun decode(data: ByteArray): Map<Int, ByteArray> {
        // Input over 8192 bytes is rejected before any parsing.
        if (data.size > 8192) {
            throw ProtocolException("Pairing TLV is too large")
        }
        // A repeated type is only accepted as the continuation of a full 255-byte segment.
        val values = mutableMapOf<Int, ByteArrayOutputStream>()
        var offset = 0
        var previousType = -1
        var previousLength = 0
        while (offset < data.size) {
            if (data.size - offset < 2) {
                throw ProtocolException("Truncated pairing TLV header")
            }
            // Type and length are read as unsigned bytes, so each lies in 0..255.
            val type = data[offset++].toInt() and 0xff
            val length = data[offset++].toInt() and 0xff
            if (length > data.size - offset) {
                throw ProtocolException("Truncated pairing TLV value")
            }
            val segmentAllowed =
                type == previousType && previousLength == 255
            if (type in values && !segmentAllowed) {
                throw ProtocolException("Duplicate pairing field $type")
            }
            values
                .getOrPut(type) { ByteArrayOutputStream() }
                .write(data, offset, length)
            previousType = type
            previousLength = length
            offset += length
        }
        return values.mapValues { it.value.toByteArray() }
    }

    fun response(data: ByteArray, state: Int): Map<Int, ByteArray> {
        val fields = decode(data)
        // The error code shown is the first byte read as unsigned, or null if the ERROR value is
        // empty.
        fields[ERROR]?.let {
            throw ProtocolException(
                "Receiver rejected pairing (code ${it.firstOrNull()?.toInt()?.and(0xff)})"
            )
        }
        val actualState = fields[STATE]
        // STATE must be exactly one byte equal to the low byte of state.
        if (actualState == null || !actualState.contentEquals(byteArrayOf(state.toByte()))) {
            throw ProtocolException("Unexpected receiver pairing state, expected $state")
        }
        return fields
    }

    fun requireField(
        fields: Map<Int, ByteArray>,
        type: Int,
        size: IntRange
    ): ByteArray {
        // A missing field and a field of the wrong size both throw the same error.
        return fields[type]
            ?.takeIf { it.size in size }
            ?: throw ProtocolException("Invalid pairing field $type")
    }
}
