package com.baidu.carlife.xiaomi.ui.projection

import android.Manifest
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.baidu.carlife.service.CapturePhase
import com.baidu.carlife.service.CarlifeConnectService
import com.baidu.carlife.xiaomi.MainActivity
import com.baidu.carlife.xiaomi.carplay.ConnectionMode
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
import org.robolectric.Shadows.shadowOf
import stubs.carlink.CarLinkStandIn

@RunWith(RobolectricTestRunner::class)
class ConnectScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun type(value: String) {
        // Uses the first node with a SetText action, then lets the UI settle so the screen can
        // react to the new text.
        val field = semanticsNodes().first { it.config.contains(SemanticsActions.SetText) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    // The start/stop button shows only an icon: the one button without any text.
    private fun startStop() = semanticsNodes().first {
        // Picks the first button with neither text nor content description; any earlier button of
        // that kind would be taken instead.
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            it.config.getOrNull(SemanticsProperties.Text) == null &&
            it.config.getOrNull(SemanticsProperties.ContentDescription) == null
    }

    private fun waitFor(phase: CapturePhase) {
        repeat(100) { if (CarlifeConnectService.state.value.phase != phase) CarLinkStandIn.advance(20) }
        assertEquals(phase, CarlifeConnectService.state.value.phase)
    }

    @Test
    fun picksDeviceRefusesBadAddressStartsAndStops() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Two bonded devices with names, so the picker has entries to list.
        val devices = listOf("11:22:33:44:55:66" to "Car A", "66:55:44:33:22:11" to "Car B").map { (address, name) ->
            adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        }
        shadowOf(adapter).setBondedDevices(devices.toSet())
        ConnectionMode.MANUAL.save(app)
        CarLinkStandIn.install(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.passStartupNotices()

        // An incomplete address is not saved, so the stored address stays empty and the start
        // button stays disabled; a full six-part address is saved as typed.
        type("AA:BB:CC")
        assertEquals("", ReceiverSettings.load(app).address)
        assertTrue(startStop().config.contains(SemanticsProperties.Disabled))
        type("AA:BB:CC:DD:EE:01")
        assertEquals("AA:BB:CC:DD:EE:01", ReceiverSettings.load(app).address)

        activity.click("车载蓝牙")
        assertTrue(activity.texts().containsAll(listOf("Car A", "Car B")))
        // Picking a device stores both its name and its address, replacing the typed address.
        activity.click("Car B")
        val saved = ReceiverSettings.load(app)
        assertEquals("Car B" to "66:55:44:33:22:11", saved.name to saved.receiverAddress)

        // Invoked directly, since click() matches by text and this button has none.
        startStop().config[SemanticsActions.OnClick].action!!.invoke()
        waitFor(CapturePhase.WAITING_FOR_RECEIVER)
        assertTrue(activity.texts().contains("正在连接"))

        // A second press stops the session, and the button is enabled again afterwards.
        startStop().config[SemanticsActions.OnClick].action!!.invoke()
        waitFor(CapturePhase.STOPPED)
        assertTrue(activity.texts().contains("投屏已停止"))
        assertFalse(startStop().config.contains(SemanticsProperties.Disabled))
    }
}
