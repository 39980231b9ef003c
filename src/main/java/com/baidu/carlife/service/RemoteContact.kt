package com.baidu.carlife.service

/** A single touch contact. */
data class RemoteContact(
    val id: Int,
    val x: Float,
    val y: Float,
    /** True while the finger [id] is in contact. */
    val down: Boolean,
)
