/*
 * Shows the settings tab: it loads the connection mode, receiver settings and projection
 * preferences into remembered state, lists them as rows in cards, and opens one dialog at a time
 * through the single `dialog` value. Every save writes to its store and then loads it back, so
 * each row shows what the store returns rather than what was typed. Edit dialogs keep their draft
 * text in their own remembered state and enable Save only while validation passes, while choice
 * dialogs and the microphone switch save on the tap itself. Rows respond only while `active` is
 * true, and the detail-page rows hand their entry to onClickNav.
 */
package com.baidu.carlife.xiaomi.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.baidu.carlife.xiaomi.carplay.AudioPreference
import com.baidu.carlife.xiaomi.carplay.ConnectionMode
import com.baidu.carlife.xiaomi.carplay.ProjectionPreferences
import com.baidu.carlife.xiaomi.carplay.ReceiverSettings
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.animationIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.aspectRatioIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.audioFileIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.bluetoothSearchingIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.cancelButtonText
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.closeButtonText
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.codeXmlIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.connectIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.connectionModeText
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.dismissButtonText
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.editAudioIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.emptyConfirmButton
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.fitHeightIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.fitWidthIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.infoIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.micIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.micInputText
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.mistIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.musicNoteIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.navigationIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.pinNoteText
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.pinPlaceholder
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.resetButtonText
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.resetSettingsIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.saveButtonText
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.settingsIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.unknownDocumentIcon
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreenSingletons.updateIcon

/**
 * One value per dialog; because `dialog` holds a single nullable value of this type, at most one
 * dialog is open, and null means none.
 */
private enum class SettingDialog { MODE, PIN, DISPLAY, BITRATE, AUDIO, BUFFERS, RESET }

/**
 * Read with getValue in the detail-page loop, so every SettingEntry needs a key here or
 * composition throws NoSuchElementException; adding an entry means adding its icon.
 */
private val entryIcons = mapOf(
    SettingEntry.LOGS to unknownDocumentIcon,
    SettingEntry.ABOUT to infoIcon,
    SettingEntry.UPDATE to updateIcon,
    SettingEntry.DEVELOPER to codeXmlIcon,
)

@Composable
fun SettingsScreen(active: Boolean = true, onClickNav: (SettingEntry) -> Unit) {
    // The three remembers are keyed on the context, so a new context reloads all three stores;
    // within one context they change only when a save or reset below assigns them.
    val context = LocalContext.current
    // Read from the stores whenever the tab is composed, so a saved value shows on return.
    var mode by remember(context) { mutableStateOf(ConnectionMode.load(context)) }
    var receiver by remember(context) { mutableStateOf(ReceiverSettings.load(context)) }
    var projection by remember(context) { mutableStateOf(ProjectionPreferences.load(context)) }
    // Set by a row's click and cleared by close; the when block at the end composes the matching
    // dialog.
    var dialog by remember { mutableStateOf<SettingDialog?>(null) }
    // Shared dismiss action given to every dialog and also called after each successful save.
    val close = { dialog = null }

    // Assigns the reloaded value instead of `updated`, so the screen matches what load returns,
    // which may differ from what was written (see the note on even sizes in the display dialog).
    fun saveProjection(updated: ProjectionPreferences) {
        updated.save(context)
        projection = ProjectionPreferences.load(context)
    }

    // Cards in order: connection, display and bitrate, audio under its own heading, then detail
    // pages with the reset row.
    SettingsLayout {
        SettingsCard {
            // Passing `active` makes the row clickable only while this tab is the active page.
            SettingRow("连接方式", mode.label, connectIcon, active) { dialog = SettingDialog.MODE }
            SettingsDivider()
            // The row shows receiver.networkPairingCode, while the dialog it opens edits
            // receiver.pin.
            SettingRow("网络配对码", receiver.networkPairingCode, bluetoothSearchingIcon, active) {
                dialog = SettingDialog.PIN
            }
        }
        SettingsCard {
            // The size appears only when width is set, and height is printed without its own null
            // check, relying on the display dialog saving width and height together; e.g. 1280,
            // 720 and 30 fps read "1280 × 720 · 30 fps", and nothing set reads "自动".
            val size = projection.width?.let { width -> "$width × ${projection.height}" }
            val fps = projection.fpsLimit?.let { "$it fps" }
            SettingRow(
                "显示模式",
                listOfNotNull(size, fps).joinToString(" · ").ifEmpty { "自动" },
                aspectRatioIcon,
                active,
            ) { dialog = SettingDialog.DISPLAY }
            SettingsDivider()
            // Bitrate always has a value, so there is no automatic label here.
            SettingRow("视频码率", "${projection.videoBitrateKbps} Kbps", mistIcon, active) {
                dialog = SettingDialog.BITRATE
            }
        }
        Text("音频设置", style = MaterialTheme.typography.titleMedium)
        SettingsCard {
            SettingRow("音频偏好", projection.audioPreference.label, audioFileIcon, active) {
                dialog = SettingDialog.AUDIO
            }
            SettingsDivider()
            // Each buffer shows its millisecond value or 自动 when null, through bufferLabel; e.g.
            // media 200 and navigation unset read "媒体 200 ms · 导航 自动".
            SettingRow(
                "音频缓冲",
                "媒体 ${bufferLabel(projection.mediaBufferMs)} · 导航 ${bufferLabel(projection.navigationBufferMs)}",
                editAudioIcon,
                active,
            ) { dialog = SettingDialog.BUFFERS }
            SettingsDivider()
            // The Switch has no handler of its own, so the row's toggleable takes the tap and
            // saves the flipped flag at once, with no dialog; with `active` false the row ignores
            // taps.
            ListItem(
                headlineContent = { Text("麦克风") },
                supportingContent = micInputText,
                leadingContent = micIcon,
                trailingContent = { Switch(checked = projection.useCarMicrophone, onCheckedChange = null) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                modifier = Modifier.toggleable(
                    value = projection.useCarMicrophone,
                    enabled = active,
                    role = Role.Switch,
                    onValueChange = { saveProjection(projection.copy(useCarMicrophone = it)) },
                ),
            )
        }
        SettingsCard {
            // Rows follow the enum's declaration order, and a divider follows every entry, so the
            // reset row below sits after one too.
            SettingEntry.entries.forEach { entry ->
                // Detail pages open only while this tab is the active page.
                SettingRow(entry.title, null, entryIcons.getValue(entry), active) {
                    if (active) onClickNav(entry)
                }
                SettingsDivider()
            }
            // Opens a confirmation instead of resetting on the tap.
            SettingRow("恢复默认设置", null, settingsIcon, active) { dialog = SettingDialog.RESET }
        }
    }

    // Only the branch for the current value is composed, so a dialog's remembered drafts start
    // again from the current values each time it opens and are dropped when it closes without
    // saving.
    when (dialog) {
        null -> Unit
        // A tap saves the chosen mode and closes at once; `mode` is reloaded from the store rather
        // than set to `chosen`.
        SettingDialog.MODE -> ChoiceDialog(
            title = connectionModeText,
            choices = ConnectionMode.entries,
            selected = mode,
            label = { it.label },
            summary = { it.summary },
            onDismiss = close,
        ) { chosen ->
            chosen.save(context)
            // Reloading keeps the row in step with what the store holds after the save.
            mode = ConnectionMode.load(context)
            close()
        }
        // Audio choices carry no summary line; the pick goes through saveProjection like the other
        // projection fields.
        SettingDialog.AUDIO -> ChoiceDialog(
            title = { Text("音频偏好") },
            choices = AudioPreference.entries,
            selected = projection.audioPreference,
            label = { it.label },
            summary = { null },
            onDismiss = close,
        ) { chosen ->
            saveProjection(projection.copy(audioPreference = chosen))
            close()
        }
        // The draft starts from the stored pin, and validity is recomputed on every keystroke, so
        // the error mark and the Save button follow the text as it is typed.
        SettingDialog.PIN -> {
            var pin by remember { mutableStateOf(receiver.pin) }
            val valid = ReceiverSettings.validPin(pin)
            // Save copies the pin onto a freshly loaded ReceiverSettings rather than the
            // remembered `receiver`, so the other fields are written as the store holds them now,
            // then `receiver` is reloaded.
            EditDialog("网络配对码", valid, close, onSave = {
                ReceiverSettings.load(context).copy(pin = pin).save(context)
                receiver = ReceiverSettings.load(context)
                close()
            }) {
                // The Number keyboard only suggests digits; what counts as acceptable is decided
                // by validPin, which drives isError.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it },
                    label = { Text("网络配对码") },
                    placeholder = pinPlaceholder,
                    supportingText = pinNoteText,
                    leadingIcon = bluetoothSearchingIcon,
                    isError = !valid,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        }
        // Drafts are text, blank where the stored value is null, and blank means automatic.
        SettingDialog.DISPLAY -> {
            var width by remember { mutableStateOf(projection.width?.toString().orEmpty()) }
            var height by remember { mutableStateOf(projection.height?.toString().orEmpty()) }
            var fps by remember { mutableStateOf(projection.fpsLimit?.toString().orEmpty()) }
            // Only even sizes survive a reload, and width and height are only used together.
            val widthValid = optionalIn(width, ProjectionPreferences.dimensions) { it % 2 == 0 }
            val heightValid = optionalIn(height, ProjectionPreferences.dimensions) { it % 2 == 0 }
            val fpsValid = optionalIn(fps, ProjectionPreferences.frameRates)
            // True when both are blank or both are filled; e.g. width "1280" with a blank height
            // fails, marks both fields red and disables Save.
            val paired = width.isBlank() == height.isBlank()
            // On save, trimmed blank text turns into null through toIntOrNull, which stores
            // automatic.
            EditDialog("显示模式", widthValid && heightValid && fpsValid && paired, close, onSave = {
                saveProjection(
                    projection.copy(
                        width = width.trim().toIntOrNull(),
                        height = height.trim().toIntOrNull(),
                        fpsLimit = fps.trim().toIntOrNull(),
                    )
                )
                close()
            }) {
                NumberField("宽度", width, widthValid && paired, fitWidthIcon) { width = it }
                NumberField("高度", height, heightValid && paired, fitHeightIcon) { height = it }
                // The frame rate only has to fall in ProjectionPreferences.frameRates; it has no
                // evenness rule and no pairing.
                NumberField("帧率上限", fps, fpsValid, animationIcon) { fps = it }
            }
        }
        // Unlike the other fields, blank is not accepted: toIntOrNull gives null, which is not in
        // the range, so Save stays disabled, and that is why onSave can call toInt without a null
        // check.
        SettingDialog.BITRATE -> {
            var bitrate by remember { mutableStateOf(projection.videoBitrateKbps.toString()) }
            val valid = bitrate.trim().toIntOrNull() in ProjectionPreferences.videoBitrates
            EditDialog("视频码率", valid, close, onSave = {
                saveProjection(projection.copy(videoBitrateKbps = bitrate.trim().toInt()))
                close()
            }) {
                NumberField("视频码率（Kbps）", bitrate, valid, mistIcon) { bitrate = it }
            }
        }
        // Each buffer is optional on its own; one may be set while the other stays automatic.
        SettingDialog.BUFFERS -> {
            var media by remember { mutableStateOf(projection.mediaBufferMs?.toString().orEmpty()) }
            var navigation by remember { mutableStateOf(projection.navigationBufferMs?.toString().orEmpty()) }
            val mediaValid = optionalIn(media, ProjectionPreferences.audioBuffers)
            val navigationValid = optionalIn(navigation, ProjectionPreferences.audioBuffers)
            EditDialog("音频缓冲", mediaValid && navigationValid, close, onSave = {
                saveProjection(
                    projection.copy(
                        mediaBufferMs = media.trim().toIntOrNull(),
                        navigationBufferMs = navigation.trim().toIntOrNull(),
                    )
                )
                close()
            }) {
                NumberField("媒体缓冲（毫秒）", media, mediaValid, musicNoteIcon) { media = it }
                NumberField("导航缓冲（毫秒）", navigation, navigationValid, navigationIcon) { navigation = it }
            }
        }
        // Confirming writes the defaults to all three stores (CAR_WITH mode, an empty pin with the
        // other receiver fields kept, and a default ProjectionPreferences), then reloads all three
        // so every row shows what was stored.
        SettingDialog.RESET -> AlertDialog(
            onDismissRequest = close,
            icon = resetSettingsIcon,
            title = { Text("恢复默认设置") },
            confirmButton = {
                TextButton(
                    onClick = {
                        ConnectionMode.CAR_WITH.save(context)
                        ReceiverSettings.load(context).copy(pin = "").save(context)
                        ProjectionPreferences().save(context)
                        mode = ConnectionMode.load(context)
                        receiver = ReceiverSettings.load(context)
                        projection = ProjectionPreferences.load(context)
                        close()
                    },
                    content = resetButtonText,
                )
            },
            dismissButton = { TextButton(onClick = close, content = dismissButtonText) },
        )
    }
}

/**
 * Null means automatic; e.g. 120 gives "120 ms" and null gives "自动".
 */
private fun bufferLabel(value: Int?): String = value?.let { "$it ms" } ?: "自动"

/** Blank means automatic; anything else must be a number in range that passes the extra check. */
private fun optionalIn(text: String, range: IntRange, check: (Int) -> Boolean = { true }): Boolean =
    text.isBlank() || text.trim().toIntOrNull()?.let { it in range && check(it) } == true

/**
 * A null value hides the supporting line, which the detail-page and reset rows use; `active` false
 * disables the click entirely.
 */
@Composable
private fun SettingRow(
    title: String,
    value: String?,
    icon: @Composable () -> Unit,
    active: Boolean,
    onClick: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = value?.let { { Text(it) } },
        leadingContent = icon,
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(enabled = active, role = Role.Button, onClick = onClick),
    )
}

/**
 * A controlled field: the caller owns the text and its validity and gets every edit through
 * onValueChange.
 */
@Composable
private fun NumberField(
    label: String,
    value: String,
    valid: Boolean,
    icon: @Composable () -> Unit,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        leadingIcon = icon,
        isError = !valid,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/** Save stays disabled while any field holds a refused value. */
@Composable
private fun EditDialog(
    title: String,
    valid: Boolean,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Cancel and dismissing both only call onDismiss, so nothing is saved and the caller's drafts
    // are dropped with the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content) },
        confirmButton = { TextButton(onClick = onSave, enabled = valid, content = saveButtonText) },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelButtonText) },
    )
}

/** Picking a choice saves it at once; the dialog only offers 关闭. */
@Composable
private fun <T> ChoiceDialog(
    title: @Composable () -> Unit,
    choices: List<T>,
    selected: T,
    label: (T) -> String,
    summary: (T) -> String?,
    onDismiss: () -> Unit,
    onChoose: (T) -> Unit,
) {
    // The radio buttons take no clicks themselves; the whole row's selectable handles them, and
    // selectableGroup groups the rows for accessibility.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            Column(Modifier.selectableGroup()) {
                // The selected mark compares with ==, and tapping the choice already selected
                // still calls onChoose, which saves it again.
                choices.forEach { choice ->
                    ListItem(
                        headlineContent = { Text(label(choice)) },
                        supportingContent = summary(choice)?.let { { Text(it) } },
                        leadingContent = { RadioButton(selected = choice == selected, onClick = null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        modifier = Modifier.selectable(
                            selected = choice == selected,
                            role = Role.RadioButton,
                            onClick = { onChoose(choice) },
                        ),
                    )
                }
            }
        },
        confirmButton = emptyConfirmButton,
        dismissButton = { TextButton(onClick = onDismiss, content = closeButtonText) },
    )
}
