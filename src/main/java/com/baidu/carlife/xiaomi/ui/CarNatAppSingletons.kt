package com.baidu.carlife.xiaomi.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.baidu.carlife.xiaomi.R
import com.baidu.carlife.xiaomi.ui.projection.ProjectionReadyPreviewContent
import com.baidu.carlife.xiaomi.ui.projection.ProjectionScreen

/**
 * Shared composable lambdas used by the CarNat app screens.
 */
public object CarNatAppSingletons {
  /**
   * Forwards the active flag unchanged to ProjectionScreen.
   */
  internal val connectionPage: @Composable (Boolean) -> Unit = { active: Boolean ->
    ProjectionScreen(active)
  }

  internal val emptyTopBarActions: @Composable (Boolean) -> Unit = { _: Boolean ->
  }

  internal val emptyPageContent: @Composable (Boolean) -> Unit = { _: Boolean ->
  }

  internal val backIcon: @Composable (() -> Unit) = @Composable {
    Icon(
      painter = painterResource(R.drawable.ic_arrow_back),
      contentDescription = "返回设置",
    )
  }

  /**
   * Ignores the flag and always shows the ready preview.
   */
  internal val readyPreviewPage: @Composable (Boolean) -> Unit = { _: Boolean
    ->ProjectionReadyPreviewContent()
  }

  /**
   * Supplies readyPreviewPage as the connection page, so navigation renders the preview.
   */
  internal val navigationPreview: @Composable () -> Unit = @Composable {
    CarNatNavigation(
      connectionPage = readyPreviewPage,
    )
  }
}
