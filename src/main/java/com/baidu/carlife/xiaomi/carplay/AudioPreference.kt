/*
 * Lists the audio codec preferences, each with a display label.
 */
package com.baidu.carlife.xiaomi.carplay

enum class AudioPreference(val label: String) {
    AUTO("自动"),
    AAC("优先 AAC"),
    PCM("优先 PCM")
}
