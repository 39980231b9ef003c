/*
 * Lists the app's navigation destinations, each pairing a route string with a shown label and a
 * drawable icon resource, in the enum's declaration order.
 */
package com.baidu.carlife.xiaomi.ui

import androidx.annotation.DrawableRes
import com.baidu.carlife.xiaomi.R

enum class Destination(val route: String, val label: String, @DrawableRes val iconRes: Int) {
    CONNECT(route = "connect", label = "连接", iconRes = R.drawable.ic_connect),
    MONITORING(route = "monitoring", label = "检测", iconRes = R.drawable.ic_monitoring),
    HELP(route = "help", label = "帮助", iconRes = R.drawable.ic_help),
    SETTINGS(route = "settings", label = "设置", iconRes = R.drawable.ic_settings),
}
