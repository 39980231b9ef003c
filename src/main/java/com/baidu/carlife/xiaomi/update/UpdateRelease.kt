package com.baidu.carlife.xiaomi.update

/** A release considered by the updater. */
internal data class UpdateRelease(
    val tag: String,
    val version: ReleaseVersion,
    val notes: String
)
