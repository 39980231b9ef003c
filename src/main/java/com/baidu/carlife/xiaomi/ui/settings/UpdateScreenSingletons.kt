package com.baidu.carlife.xiaomi.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.baidu.carlife.xiaomi.update.ReleaseVersion
import com.baidu.carlife.xiaomi.update.UpdateRelease
import com.baidu.carlife.xiaomi.update.UpdateSource

/**
 * Constant Compose lambdas used by the update screen.
 */
private object UpdateScreenSingletons {
/**
 * The RowScope receiver matches a button's content slot.
 */
private val downloadButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "前往发行页下载")
}

/**
 * Release 1.2.0 against current "1.1" gives an Available status. tag and version are set
 * separately, so keep them in step when editing.
 */
private val updateContentPreview: @Composable () -> Unit = {
    UpdateContent(
        installedVersion = "1.1",
        source = UpdateSource.GITHUB,
        status = UpdateStatus.Available(
            UpdateRelease(
                tag = "v1.2.0",
                version = ReleaseVersion(1, 2, 0),
                notes = "• 改进连接稳定性",
            )
        ),
        active = true,
        launchError = false,
        onSourceSelected = {},
        onCheck = {},
        onOpenRelease = {},
    )
}
}
