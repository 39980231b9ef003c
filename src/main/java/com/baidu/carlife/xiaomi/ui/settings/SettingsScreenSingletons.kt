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
private object SettingsScreenSingletons {
/**
 * Keeping each lambda in a val reuses one instance, so a slot parameter stays equal across
 * recompositions instead of getting a new lambda each time.
 */
private val emptyLambda: @Composable () -> Unit = {}

private val versionText: @Composable () -> Unit = { Text("3939") }

private val musicNoteIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_music_note),
        contentDescription = null,
    )
}

private val audioFileIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_audio_file),
        contentDescription = null,
    )
}

private val connectIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_connect),
        contentDescription = null,
    )
}

private val infoIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_info),
        contentDescription = null,
    )
}

private val unknownDocumentIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_unknown_document),
        contentDescription = null,
    )
}

private val navigationIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_navigation),
        contentDescription = null,
    )
}

private val settingsIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_settings),
        contentDescription = null,
    )
}

private val connectionModeText: @Composable () -> Unit = { Text("连接方式") }

/**
 * Unlike the other icons here, this one has a content description, so accessibility services
 * announce it. A null description marks an icon as decorative.
 */
private val resetSettingsIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_reset_settings),
        contentDescription = "恢复默认",
    )
}

private val micIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_mic),
        contentDescription = null,
    )
}

private val updateIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_update),
        contentDescription = null,
    )
}

/**
 * Shown as a note under the setting it explains.
 */
private val noteText: @Composable () -> Unit = { Text("仅在接收端使用其他网络配对码时修改。") }

private val aspectRatioIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_aspect_ratio),
        contentDescription = null,
    )
}

private val animationIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_animation),
        contentDescription = null,
    )
}

private val bluetoothSearchingIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_bluetooth_searching),
        contentDescription = null,
    )
}

private val mistIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_mist),
        contentDescription = null,
    )
}

private val fitWidthIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_fit_page_width),
        contentDescription = null,
    )
}

private val fitHeightIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_fit_page_height),
        contentDescription = null,
    )
}

private val micInputText: @Composable () -> Unit = { Text("麦克风输入（实验性）") }

private val codeXmlIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_code_xml),
        contentDescription = null,
    )
}

/**
 * The navigation callback is a no-op, so clicks do nothing here.
 */
private val settingsScreenPreview: @Composable () -> Unit = {
    SettingsScreen(onClickNav = {})
}

private val editAudioIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_edit_audio),
        contentDescription = null,
    )
}

/**
 * This and dismissButtonText show the same text but are separate instances. Editing one leaves the
 * other unchanged.
 */
private val cancelButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "取消")
}

private val closeButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "关闭")
}

/**
 * The same text as cancelButtonText, kept as its own lambda.
 */
private val dismissButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "取消")
}

private val resetButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "恢复默认")
}

private val saveButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "保存")
}
}
