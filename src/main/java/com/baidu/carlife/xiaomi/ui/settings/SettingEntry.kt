package com.baidu.carlife.xiaomi.ui.settings

/** The detail pages opened from the settings tab; each route differs from the tab routes. */
enum class SettingEntry(val route: String, val title: String) {
    LOGS(route = "settings/logs", title = "投屏日志"),
    ABOUT(route = "settings/about", title = "关于"),
    UPDATE(route = "settings/update", title = "软件更新"),
    DEVELOPER(route = "settings/developer", title = "开发者选项"),
}
