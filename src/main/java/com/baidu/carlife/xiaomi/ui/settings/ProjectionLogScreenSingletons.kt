package com.baidu.carlife.xiaomi.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Constant Compose lambdas used by the projection log screen.
 */
private object ProjectionLogScreenSingletons {
/**
 * The RowScope receiver lets these go straight into a button's content slot.
 */
private val shareButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "分享")
}

private val refreshButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "刷新")
}

/**
 * Shows the screen as the active page.
 */
private val projectionLogPreview: @Composable () -> Unit = {
    ProjectionLogScreen(active = true)
}
}
