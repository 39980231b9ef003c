/*
 * Carries the CarWith and receiver link states plus one display message.
 */
package com.baidu.carlife.xiaomi.carplay

data class ProjectionConnectionStatus(
    val carWithLink: ProjectionLinkStatus,
    val receiverLink: ProjectionLinkStatus,
    val message: String
)
