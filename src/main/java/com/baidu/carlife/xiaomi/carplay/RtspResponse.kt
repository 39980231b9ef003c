/*
 * Parsed RTSP reply with status code, reason, lowercased headers and body.
 */
package com.baidu.carlife.xiaomi.carplay

data class RtspResponse(
    val status: Int,
    val reason: String,
    val headers: Map<String, String>,
    val body: ByteArray,
)
