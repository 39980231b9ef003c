/*
 * Holds settings-screen icons, text labels and dialog-button texts as composable lambdas in one
 * internal object. Each lambda is created once, when the object initializes, and every read
 * returns that same instance. Icon lambdas draw a drawable resource. Text lambdas show a fixed
 * label. Button-text lambdas take RowScope as receiver. One private lambda renders the whole
 * SettingsScreen with a no-op navigation callback.
 */
package com.baidu.carlife.xiaomi.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.baidu.carlife.xiaomi.R

/**
 * Constant Compose lambdas used by the settings screen.
 */
internal object SettingsScreenSingletons {
/**
 * Emits no UI, so any slot it fills stays blank.
 */
internal val emptyConfirmButton: @Composable () -> Unit = {}

/**
 * Only draws the fixed text 3939. It holds no state and sets no value.
 */
internal val pinPlaceholder: @Composable () -> Unit = { Text("3939") }

/**
 * Each icon lambda here loads its drawable through painterResource during composition. All but
 * resetSettingsIcon pass a null content description, which marks the icon as decorative.
 */
internal val musicNoteIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_music_note),
        contentDescription = null,
    )
}

internal val audioFileIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_audio_file),
        contentDescription = null,
    )
}

internal val connectIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_connect),
        contentDescription = null,
    )
}

internal val infoIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_info),
        contentDescription = null,
    )
}

internal val unknownDocumentIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_unknown_document),
        contentDescription = null,
    )
}

internal val navigationIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_navigation),
        contentDescription = null,
    )
}

internal val settingsIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_settings),
        contentDescription = null,
    )
}

/**
 * Label lambdas call Text with its default style, so they take the typography and content color of
 * the slot they are placed in.
 */
internal val connectionModeText: @Composable () -> Unit = { Text("连接方式") }

/**
 * Unlike the other icons, this one has a content description, the same string resetButtonText
 * shows. Accessibility services therefore announce it instead of skipping it.
 */
internal val resetSettingsIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_reset_settings),
        contentDescription = "恢复默认",
    )
}

internal val micIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_mic),
        contentDescription = null,
    )
}

internal val updateIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_update),
        contentDescription = null,
    )
}

internal val pinNoteText: @Composable () -> Unit = { Text("仅在接收端使用其他网络配对码时修改。") }

internal val aspectRatioIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_aspect_ratio),
        contentDescription = null,
    )
}

internal val animationIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_animation),
        contentDescription = null,
    )
}

internal val bluetoothSearchingIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_bluetooth_searching),
        contentDescription = null,
    )
}

internal val mistIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_mist),
        contentDescription = null,
    )
}

/**
 * The width and height variants differ only in the drawable they load.
 */
internal val fitWidthIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_fit_page_width),
        contentDescription = null,
    )
}

internal val fitHeightIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_fit_page_height),
        contentDescription = null,
    )
}

internal val micInputText: @Composable () -> Unit = { Text("麦克风输入（实验性）") }

internal val codeXmlIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_code_xml),
        contentDescription = null,
    )
}

/**
 * Renders SettingsScreen with an empty onClickNav, so any navigation request made through that
 * callback does nothing.
 */
private val settingsScreenPreview: @Composable () -> Unit = {
    SettingsScreen(onClickNav = {})
}

internal val editAudioIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_edit_audio),
        contentDescription = null,
    )
}

/**
 * RowScope as receiver matches the content slot of Material3 buttons, so these lambdas can be
 * passed directly as a button's content.
 */
internal val cancelButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "取消")
}

internal val closeButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "关闭")
}

/**
 * Shows the same text as cancelButtonText but is a separate instance. Editing one leaves the other
 * unchanged.
 */
internal val dismissButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "取消")
}

internal val resetButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "恢复默认")
}

internal val saveButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "保存")
}
}
