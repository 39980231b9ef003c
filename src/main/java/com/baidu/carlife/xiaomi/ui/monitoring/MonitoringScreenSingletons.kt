/*
 * Holds Monitoring screen label composables and a preview lambda as single object-level instances.
 * The preview feeds MonitoringContent fixed CaptureStatus and ReceiverDiagnostics values, so the
 * screen can render without a live capture.
 */
package com.baidu.carlife.xiaomi.ui.monitoring

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.baidu.carlife.service.CapturePhase
import com.baidu.carlife.service.CaptureStatus
import com.baidu.carlife.xiaomi.carplay.CarPlayResolution
import com.baidu.carlife.xiaomi.carplay.ReceiverDiagnostics
import com.baidu.carlife.xiaomi.carplay.ReceiverWifi

internal object MonitoringScreenSingletons {

    /**
     * These are plain Text calls with no style argument, so they pick up the surrounding text
     * style.
     */
    val wifiPasswordLabel: @Composable () -> Unit =
        { Text(text = "Wi-Fi \u5bc6\u7801") }

    val microphoneVolumeLabel: @Composable () -> Unit =
        { Text(text = "\u5b9e\u65f6\u9ea6\u514b\u98ce\u97f3\u91cf") }

    /**
     * Output is 1920x766, matching the receiver resolution. It runs at 29.8 fps against a 60 fps
     * limit, and at 3.84 Mbps against a 4000 kbps target.
     */
    val monitoringPreview: @Composable () -> Unit =
        { MonitoringContent(CaptureStatus(phase = CapturePhase.RECEIVING, displayId = 42, frames = 1253, receiverStatus = "正在投屏", outputWidth = 1920, outputHeight = 766, outputFps = 29.8, outputMbps = 3.84, targetVideoBitrateKbps = 4000, encoderFpsLimit = 60), ReceiverDiagnostics(resolution = CarPlayResolution(width = 1920, height = 766, maxFps = 60), wifi = ReceiverWifi(ssid = "CarPlay", passphrase = "preview-password", security = 2)), true) }
}
