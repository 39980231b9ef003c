/*
 * Shows a scrolling diagnostics page built from the capture service's status and
 * receiver-diagnostics flows plus the microphone's active flow. MonitoringScreen collects the two
 * service flows and passes the values down, so MonitoringContent can be driven with fixed values,
 * though its microphone rows still read their own flow. Content is grouped into three cards by
 * MonitoringSection, and each row is a Metric that prints "N/A" whenever its value is null.
 */
package com.baidu.carlife.xiaomi.ui.monitoring

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.baidu.carlife.service.CaptureStatus
import com.baidu.carlife.service.CarlifeConnectService
import com.baidu.carlife.service.ReceiverConnection
import com.baidu.carlife.xiaomi.carplay.CarPlayAudioInfo
import com.baidu.carlife.xiaomi.carplay.CarPlayMicrophone
import com.baidu.carlife.xiaomi.carplay.ReceiverDiagnostics
import com.baidu.carlife.xiaomi.ui.MicrophoneLevelMeter
import com.baidu.carlife.xiaomi.ui.liveMicrophoneSample
import com.baidu.carlife.xiaomi.ui.theme.CarNatTheme

@Composable
fun MonitoringScreen(active: Boolean) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least started, so the
    // shown values stop updating while the screen is hidden.
    val status by CarlifeConnectService.state.collectAsStateWithLifecycle()
    val diagnostics by CarlifeConnectService.receiverDiagnostics.collectAsStateWithLifecycle()
    MonitoringContent(status, diagnostics, active)
}

@Composable
fun MonitoringContent(
    status: CaptureStatus,
    diagnostics: ReceiverDiagnostics,
    active: Boolean,
) {
    // Keyed on active and the Wi-Fi record, so the reveal flag goes back to hidden whenever
    // activity changes or new Wi-Fi details arrive, and a new passphrase never starts out
    // revealed.
    var showSecret by remember(active, diagnostics.wifi) { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        MonitoringSection("视频") {
            Metric("输出分辨率", resolutionLabel(status.outputWidth, status.outputHeight))
            Metric("输出帧率上限", status.encoderFpsLimit?.let { "$it fps" })
            // Rounded to one decimal, so 59.94 shows as "59.9 fps".
            Metric("实时帧率", status.outputFps?.let { "%.1f fps".format(it) })
            Metric("视频目标码率", status.targetVideoBitrateKbps?.let { "$it Kbps" })
            Metric("视频输出码率", status.outputMbps?.let { "%.2f Mbps".format(it) })
            // The frame count appears only once a live rate exists or at least one frame was
            // counted, so an idle 0 with no rate shows as "N/A" instead of "0".
            Metric("累计输出帧数", status.frames?.takeIf { status.outputFps != null || it > 0 }?.toString())
            Metric("虚拟屏 ID", status.displayId?.toString())
            // Uses the receiver's requested size, not the encoder output above, so the two rows
            // can differ.
            Metric("请求分辨率", resolutionLabel(diagnostics.resolution?.width, diagnostics.resolution?.height))
            Metric("接收帧率上限", diagnostics.resolution?.maxFps?.let { "$it fps" })
            // Only a notice; none of the values shown here change because of it.
            if (status.receiverDisplayChanged) {
                Text("车机显示参数已变更，重新开始投屏后应用新参数。")
            }
            // An error message takes priority, then the connected label when capture is active and
            // the receiver is CONNECTED, otherwise the raw receiver status, which may be null and
            // show "N/A".
            Metric(
                "连接状态",
                status.error ?: if (status.active && status.receiverConnection == ReceiverConnection.CONNECTED) "连接成功" else status.receiverStatus,
            )
        }
        MonitoringSection("音频") {
            AudioMetrics("媒体", diagnostics.mediaAudio)
            AudioMetrics("导航", diagnostics.navigationAudio)
            MicrophoneMetrics()
        }
        MonitoringSection("连接") {
            Metric("车载蓝牙名称", diagnostics.receiverName)
            Metric("车载蓝牙地址", diagnostics.receiverAddress)
            Metric("本机蓝牙地址", diagnostics.phoneAddress)
            // Fixed text, shown only when a receiver address is known; nothing here reads the
            // actual transport.
            Metric("蓝牙传输协议", diagnostics.receiverAddress?.let { "经典蓝牙 · RFCOMM / iAP2" })
            Metric("车载 Wi-Fi 名称", diagnostics.wifi?.ssid)
            // Codes 0, 2, 3 and 4 get named labels; any other code, 1 included, is shown with its
            // number.
            Metric("Wi-Fi 安全性", diagnostics.wifi?.security?.let {
                when (it) {
                    0 -> "开放"
                    2 -> "WPA/WPA2"
                    3 -> "WPA2/WPA3 过渡模式"
                    4 -> "WPA3"
                    else -> "类型 $it"
                }
            })
            Metric("热点信道", diagnostics.wifi?.channel?.toString())
            // Built by hand instead of through Metric because the value needs masking and a toggle
            // button.
            ListItem(
                headlineContent = { Text("Wi-Fi 密码") },
                supportingContent = {
                    Text(
                        when {
                            // Null Wi-Fi is checked first; an empty passphrase gets its own label,
                            // the real text needs both active and the toggle, and any other case
                            // shows a fixed eight-dot mask whatever the length.
                            diagnostics.wifi == null -> "N/A"
                            diagnostics.wifi.passphrase.isEmpty() -> "无密码"
                            active && showSecret -> diagnostics.wifi.passphrase
                            else -> "••••••••"
                        },
                    )
                },
                trailingContent = if (diagnostics.wifi?.passphrase?.isNotEmpty() == true) {
                    {
                        // The button is offered only for a non-empty passphrase and is disabled
                        // while inactive; the text branch above also checks active, so a leftover
                        // true flag cannot reveal it.
                        TextButton(onClick = { showSecret = !showSecret }, enabled = active) {
                            Text(if (showSecret) "隐藏" else "显示")
                        }
                    }
                } else null,
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
            Metric("车载 IP 地址", diagnostics.host)
            Metric("CarPlay 控制端口", diagnostics.port?.toString())
            Metric("投屏网络接口", diagnostics.wifiInterface)
            // Each address goes on its own line; an empty list becomes null and therefore "N/A".
            Metric("手机投屏 IP 地址", diagnostics.phoneIps.takeIf { it.isNotEmpty() }?.joinToString("\n"))
        }
    }
}

@Composable
private fun MicrophoneMetrics() {
    // Collected here rather than passed in, so these rows follow the microphone flow on their own.
    val microphone by CarPlayMicrophone.active.collectAsStateWithLifecycle()
    val sample = liveMicrophoneSample(microphone)
    Metric(
        "车机麦克风上行状态",
        when {
            // Three states: no stream, a stream with no sample yet, and live samples.
            microphone == null -> "语音流未建立"
            sample == null -> "等待车机音频"
            else -> "正在接收"
        },
    )
    AudioMetrics("车机麦克风", microphone?.format)
    // With no sample the level falls back to 0f, so the meter is drawn empty instead of hidden.
    ListItem(
        headlineContent = { Text("实时电平") },
        supportingContent = { MicrophoneLevelMeter(level = sample?.level ?: 0f, modifier = Modifier.padding(top = 8.dp)) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
private fun AudioMetrics(label: String, info: CarPlayAudioInfo?) {
    // A null info turns all three rows into "N/A".
    Metric("${label}音频格式", info?.let { "${it.codec} · ${it.sampleRate} Hz · ${it.channels} 声道" })
    Metric("${label}缓冲请求", info?.let { "${it.bufferMs} ms" })
    Metric("${label} UDP 端口", info?.port?.toString())
}

@Composable
private fun MonitoringSection(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large) {
        Text(
            title,
            Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp).semantics { heading() },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        content()
    }
}

@Composable
private fun Metric(label: String, value: String?) {
    ListItem(
        headlineContent = { Text(label) },
        supportingContent = { Text(value ?: "N/A") },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/**
 * Both sides are required; a width of 1920 with a null height gives null, shown as "N/A".
 */
private fun resolutionLabel(width: Int?, height: Int?): String? = if (width != null && height != null) {
    "$width × $height"
} else {
    null
}

@Preview(showBackground = true, device = "spec:width=1920px,height=1200px,dpi=160")
@Composable
private fun MonitoringPreview() {
    // Renders the real MonitoringScreen, so the preview reads the live service flows instead of
    // sample values.
    CarNatTheme { MonitoringScreen(active = true) }
}
