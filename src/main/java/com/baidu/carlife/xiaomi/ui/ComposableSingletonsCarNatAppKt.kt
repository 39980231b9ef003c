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
public object ComposableSingletonsCarNatAppKt {
  /**
   * Forwards the ready flag unchanged to ProjectionScreen.
   */
  internal val `lambda-1`: @Composable (Boolean) -> Unit = { projectionReady: Boolean ->
    ProjectionScreen(projectionReady)
  }

  internal val `lambda-2`: @Composable (Boolean) -> Unit = { projectionReady: Boolean ->
  }

  internal val `lambda-3`: @Composable (Boolean) -> Unit = { projectionReady: Boolean ->
  }

  internal val `lambda-4`: @Composable (() -> Unit) = @Composable {
    Icon(
      painter = painterResource(R.drawable.ic_arrow_back),
      contentDescription = "返回设置",
    )
  }

  /**
   * Ignores the flag and always shows the ready preview.
   */
  internal val `lambda-5`: @Composable (Boolean) -> Unit = { projectionReady: Boolean
    ->ProjectionReadyPreviewContent()
  }

  /**
   * Supplies lambda-5 as the ready content, so navigation renders the preview.
   */
  internal val `lambda-6`: @Composable () -> Unit = @Composable {
    CarNatNavigation(
      connectionPage = `lambda-5`,
    )
  }
}
