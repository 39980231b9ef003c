/*
 * Holds two fixed composable lambdas in a private object. The logo lambda stacks the launcher
 * drawables into a single icon. The about-content lambda passes that logo in as AboutContent's
 * appIcon, so the about screen shows the same artwork.
 */
package com.baidu.carlife.xiaomi.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource

import com.baidu.carlife.xiaomi.R

/**
 * Constant Compose lambdas used by the about screen.
 */
private object AboutScreenSingletons {
/**
 * The background draws first and the foreground over it, so the order of the calls sets the
 * layering. Only the foreground is scaled, to 1.5 times its filled bounds. Both images have a null
 * description, which marks them as decorative.
 */
private val logoContent: @Composable () -> Unit = {
    Image(
        painter = painterResource(id = R.drawable.ic_launcher_background),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
    )
    Image(
        painter = painterResource(id = R.drawable.ic_launcher_foreground),
        contentDescription = null,
        modifier = Modifier.fillMaxSize().scale(1.50f),
    )
}

/**
 * Fixed inputs: version "1.1", active, and a no-op repository callback.
 */
private val aboutContent: @Composable () -> Unit = {
    AboutContent(
        version = "1.1",
        active = true,
        appIcon = logoContent,
        onOpenRepository = {},
    )
}
}
