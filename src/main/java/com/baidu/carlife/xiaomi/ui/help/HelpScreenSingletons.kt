/*
 * Supplies Help screen composables as lambdas held in a single object, so each lambda is created
 * once and the same instance is reused on every recomposition. Each icon lambda draws one drawable
 * as a decorative Icon, and helpScreenPreview renders HelpScreen with its defaults.
 */
package com.baidu.carlife.xiaomi.ui.help

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.baidu.carlife.xiaomi.R

internal object HelpScreenSingletons {

    val warningIcon: @Composable () -> Unit =
        { Icon(painter = painterResource(id = R.drawable.ic_warning), contentDescription = null) }

    val gavelIcon: @Composable () -> Unit =
        { Icon(painter = painterResource(id = R.drawable.ic_gavel), contentDescription = null) }

    val linkIcon: @Composable () -> Unit =
        { Icon(painter = painterResource(id = R.drawable.ic_link), contentDescription = null) }

    /**
     * Draws the same ic_link drawable as linkIcon, but as a separate lambda instance.
     */
    val secondLinkIcon: @Composable () -> Unit =
        { Icon(painter = painterResource(id = R.drawable.ic_link), contentDescription = null) }

    val micIcon: @Composable () -> Unit =
        { Icon(painter = painterResource(id = R.drawable.ic_mic), contentDescription = null) }

    val helpScreenPreview: @Composable () -> Unit =
        { HelpScreen() }
}
