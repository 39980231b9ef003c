package com.baidu.carlife.xiaomi.ui.settings

import androidx.compose.runtime.Composable
import com.baidu.carlife.xiaomi.carplay.ReceiverProbe

/**
 * Hands the page frame its top-bar actions (none) and its body, which holds the receiver pairing
 * test and, inside it, the Bluetooth probe panel.
 */
@Composable
fun DeveloperSettingsScreen(
    page: @Composable (actions: @Composable (Boolean) -> Unit, body: @Composable (Boolean) -> Unit) -> Unit,
) {
    page({}) { _ ->
        SettingsLayout {
            ReceiverProbe()
        }
    }
}
