/*
 * Renders MonitoringContent directly in a plain ComponentActivity, using a receiving CaptureStatus
 * and filled ReceiverDiagnostics. It checks that each figure appears as formatted text, and that
 * the Wi-Fi passphrase stays masked until the first toggle label is clicked and is masked again
 * after the second.
 */
package com.baidu.carlife.xiaomi.ui.monitoring

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.baidu.carlife.service.CapturePhase
import com.baidu.carlife.service.CaptureStatus
import com.baidu.carlife.xiaomi.carplay.CarPlayAudioInfo
import com.baidu.carlife.xiaomi.carplay.CarPlayResolution
import com.baidu.carlife.xiaomi.carplay.ReceiverDiagnostics
import com.baidu.carlife.xiaomi.carplay.ReceiverWifi
import com.baidu.carlife.xiaomi.click
import com.baidu.carlife.xiaomi.texts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MonitoringScreenTest {
    @Test
    fun populatedStateShowsFiguresAndHidesPasswordUntilShown() {
        // outputFps 29.97 is expected as "30.0 fps", with one decimal place. "60 fps" comes from
        // encoderFpsLimit and "4000 Kbps" from targetVideoBitrateKbps.
        val status = CaptureStatus(
            phase = CapturePhase.RECEIVING, displayId = 7, frames = 1253, outputWidth = 1920, outputHeight = 720,
            outputFps = 29.97, outputMbps = 3.84, targetVideoBitrateKbps = 4000, encoderFpsLimit = 60,
        )
        // The resolution's 30 is expected as "30 fps" without decimals, and the phone IPs are
        // expected joined one per line.
        val diagnostics = ReceiverDiagnostics(
            resolution = CarPlayResolution(1280, 480, 30),
            wifi = ReceiverWifi("CarPlay-AB", "secret-pass", 3, 149),
            receiverName = "Car B", receiverAddress = "66:55:44:33:22:11", phoneAddress = "AA:BB:CC:DD:EE:01",
            host = "10.203.0.2", port = 7000, wifiInterface = "wlan0", phoneIps = listOf("10.203.0.1", "fe80::1"),
            mediaAudio = CarPlayAudioInfo("AAC-LC", 48_000, 2, 60, 6001),
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MonitoringContent(status, diagnostics, active = true) }

        val shown = activity.texts()
        listOf(
            "1920 × 720", "60 fps", "30.0 fps", "4000 Kbps", "3.84 Mbps", "1253", "7", "1280 × 480", "30 fps",
            "AAC-LC · 48000 Hz · 2 声道", "60 ms", "6001", "Car B", "66:55:44:33:22:11", "AA:BB:CC:DD:EE:01",
            "经典蓝牙 · RFCOMM / iAP2", "CarPlay-AB", "WPA2/WPA3 过渡模式", "149", "10.203.0.2", "7000", "wlan0",
            "10.203.0.1\nfe80::1", "••••••••",
        ).forEach { assertTrue(it, it in shown) }
        // The raw passphrase must be absent while masked, not just the mask present.
        assertFalse("secret-pass" in shown)
        activity.click("显示")
        assertTrue("secret-pass" in activity.texts())
        activity.click("隐藏")
        assertTrue("••••••••" in activity.texts())
    }
}
