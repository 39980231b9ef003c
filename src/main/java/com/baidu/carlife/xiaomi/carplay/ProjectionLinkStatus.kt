/*
 * Each link state carries a drawable resource and a display label; PENDING and CONNECTING share
 * one icon.
 */
package com.baidu.carlife.xiaomi.carplay

import com.baidu.carlife.xiaomi.R

enum class ProjectionLinkStatus(
    val icon: Int,
    val description: String
) {
    PENDING(R.drawable.ic_more_horiz, "未连接"),
    CONNECTING(R.drawable.ic_more_horiz, "正在连接"),
    CONNECTED(R.drawable.ic_check_circle, "已连接"),
    FAILED(R.drawable.ic_error, "连接失败")
}
