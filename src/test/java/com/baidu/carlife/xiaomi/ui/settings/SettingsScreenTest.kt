/*
 * Checks the settings tab end to end: every dialog is filled in and saved, then the summaries and
 * the stored values are compared after the user leaves the tab and comes back. Refused input must
 * keep Save disabled and leave storage untouched, and reset must restore the defaults both on
 * screen and in storage. The shared type helper, also used by DetailPagesTest in this package,
 * edits a text field found by its label through the SetText semantics action. Values are read back
 * with the load functions of ConnectionMode, ReceiverSettings and ProjectionPreferences against
 * the test application's context.
 */
package com.baidu.carlife.xiaomi.ui.settings

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.baidu.carlife.xiaomi.MainActivity
import com.baidu.carlife.xiaomi.carplay.AudioPreference
import com.baidu.carlife.xiaomi.carplay.CarPlayResolution
import com.baidu.carlife.xiaomi.carplay.ConnectionMode
import com.baidu.carlife.xiaomi.carplay.ProjectionPreferences
import com.baidu.carlife.xiaomi.carplay.ReceiverSettings
import com.baidu.carlife.xiaomi.click
import com.baidu.carlife.xiaomi.passStartupNotices
import com.baidu.carlife.xiaomi.semanticsNodes
import com.baidu.carlife.xiaomi.settle
import com.baidu.carlife.xiaomi.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Replaces the text of the field labelled [label]. */
internal fun ComponentActivity.type(label: String, value: String) {
    // Picks a node that both accepts SetText and carries the label among its texts. first throws
    // when no field has that label, and if several match, the first one semanticsNodes returns is
    // used.
    val field = semanticsNodes().first {
        it.config.contains(SemanticsActions.SetText) && it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == label }
    }
    // SetText replaces the whole content rather than appending: typing 1280 into a width field
    // that holds 321 leaves 1280.
    field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
    settle()
}

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * A getter rather than a stored value, so each use fetches the application of the running
     * test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    private fun openSettings() =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().apply { passStartupNotices(); click("设置") }

    /**
     * Save counts as enabled when the first node whose text is 保存 lacks the Disabled property, so
     * the check relies on the open dialog's button being that first node.
     */
    private fun saveEnabled() = semanticsNodes().first {
        it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == "保存" }
    }.config.contains(SemanticsProperties.Disabled).not()

    @Test
    fun everySettingIsSavedAndShownAgainAfterLeavingTheTab() {
        val app = openSettings()
        app.click("连接方式"); app.click("CarNat 接管")
        app.click("网络配对码"); app.type("网络配对码", "1234-5678"); app.click("保存")
        app.click("显示模式"); app.type("宽度", "1920"); app.type("高度", "720"); app.type("帧率上限", "30"); app.click("保存")
        app.click("视频码率"); app.type("视频码率（Kbps）", "8000"); app.click("保存")
        app.click("音频偏好"); app.click("优先 PCM")
        app.click("音频缓冲"); app.type("媒体缓冲（毫秒）", "120"); app.type("导航缓冲（毫秒）", "300"); app.click("保存")
        app.click("麦克风")

        // The summaries are read only after the user switches to the help tab and back, so they
        // must come from the stored settings.
        app.click("帮助"); app.click("设置")
        // For example, width 1920, height 720 and a frame-rate cap of 30 are summarised as "1920 ×
        // 720 · 30 fps", and the two buffers as "媒体 120 ms · 导航 300 ms".
        assertTrue(app.texts().containsAll(listOf("CarNat 接管", "1234-5678", "1920 × 720 · 30 fps", "8000 Kbps", "优先 PCM", "媒体 120 ms · 导航 300 ms")))
        val microphone = semanticsNodes().first { "麦克风" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        assertEquals(ToggleableState.On, microphone.config[SemanticsProperties.ToggleableState])
        // Choosing CarNat 接管 in the connection dialog is stored as ConnectionMode.MANUAL.
        assertEquals(ConnectionMode.MANUAL, ConnectionMode.load(context))
        assertEquals("1234-5678", ReceiverSettings.load(context).pin)
        // Positional order: width, height, frame cap, bitrate in Kbps, audio preference, media
        // buffer and navigation buffer in ms; the microphone flag is named.
        assertEquals(
            ProjectionPreferences(1920, 720, 30, 8000, AudioPreference.PCM, 120, 300, useCarMicrophone = true),
            ProjectionPreferences.load(context),
        )
        // A manual display mode is what lets the next start skip the receiver pre-connect.
        assertEquals(CarPlayResolution(1920, 720, 30), ProjectionPreferences.load(context).manualDisplayMode)
    }

    @Test
    fun refusedValuesAreNotSavedAndResetRestoresDefaults() {
        val app = openSettings()
        // A width of 321 with a height of 720 is refused, and Save stays disabled until the width
        // is changed to 1280.
        app.click("显示模式"); app.type("宽度", "321"); app.type("高度", "720")
        assertFalse(saveEnabled())
        app.type("宽度", "1280")
        assertTrue(saveEnabled())
        app.click("保存")
        // A three-digit PIN is refused, and cancelling keeps the stored PIN empty while the 1280
        // width saved before stays.
        app.click("网络配对码"); app.type("网络配对码", "123")
        assertFalse(saveEnabled())
        app.click("取消")
        assertEquals("", ReceiverSettings.load(context).pin)
        assertEquals(1280, ProjectionPreferences.load(context).width)
        app.click("连接方式"); app.click("CarNat 接管")

        // Reset asks for confirmation first. Afterwards the stored preferences equal a default
        // ProjectionPreferences, the mode is CAR_WITH again, and the summaries show the default
        // labels.
        app.click("恢复默认设置"); app.click("恢复默认")
        assertEquals(ProjectionPreferences(), ProjectionPreferences.load(context))
        assertEquals(ConnectionMode.CAR_WITH, ConnectionMode.load(context))
        assertTrue(app.texts().containsAll(listOf("CarWith 发起（推荐）", "3939", "自动", "4000 Kbps", "媒体 自动 · 导航 自动")))
    }
}
