/*
 * Immutable pair of a float level and a millisecond time.
 */
package com.baidu.carlife.xiaomi.carplay

data class MicrophoneSample(val level: Float, val timeMs: Long)
