/*
 * Shows the tail of the projection log and lets the user refresh it, export it to Download/CarNat
 * and share the exported file. A LaunchedEffect keyed on active and refreshCount reads
 * ProjectionLog.snapshot() on the IO dispatcher. The export button runs ProjectionLog.export() in
 * the same way and stores the returned Uri, and that Uri makes the share button appear. The
 * exporting flag disables the buttons while an export runs, and errorMessage is shown in place of
 * the export confirmation. In inspection mode the screen shows sample text and skips all IO.
 */
package com.baidu.carlife.xiaomi.ui.settings

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog
import com.baidu.carlife.xiaomi.ui.theme.CarNatTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProjectionLogScreen(active: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isPreview = LocalInspectionMode.current
    // In preview this starts with sample lines so the card has content; at runtime it stays empty
    // until the effect first loads the log.
    var recentLog by remember { mutableStateOf(if (isPreview) "14:28:01 · 已收到 CarPlay 网络端点\n14:28:03 · 主屏视频 TCP 已连接，RECORD 已确认\n14:28:04 · 正在投屏 · 已发送 CarWith 首个视频关键帧" else "") }
    // Used only as an effect key: bumping it restarts the LaunchedEffect, which rereads the log.
    var refreshCount by remember { mutableStateOf(0) }
    var exporting by remember { mutableStateOf(false) }
    var exportedUri by remember { mutableStateOf<Uri?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Restarts whenever active or refreshCount changes; when active is false it does nothing, so
    // the last loaded text stays on screen.
    LaunchedEffect(active, refreshCount) {
        if (active && !isPreview) {
            withContext(Dispatchers.IO) { runCatching { ProjectionLog.snapshot() } }
                .onSuccess { recentLog = it.lines().takeLast(81).joinToString("\n").trimEnd(); errorMessage = null }
                .onFailure { errorMessage = "无法读取投屏日志" }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("最近记录", style = MaterialTheme.typography.titleLarge)
        Text("导出目录为「Download/CarNat」。再次导出会替换上一份手动报告。异常退出报告会在下次启动时保存到同一目录。")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    if (isPreview || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@Button
                    exporting = true
                    errorMessage = null
                    scope.launch {
                        withContext(Dispatchers.IO) { runCatching { ProjectionLog.export(context) } }
                            .onSuccess { exportedUri = it }
                            .onFailure { errorMessage = "导出失败，请检查下载目录和剩余存储空间" }
                        // Runs after either outcome, so the export button is enabled again even
                        // when export fails.
                        exporting = false
                    }
                },
                enabled = active && !exporting && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ) {
                Text(if (exporting) "正在导出" else "导出日志")
            }
            OutlinedButton(
                onClick = { refreshCount += 1 },
                enabled = active
            ) { Text("刷新") }
            // The share button appears only after an export in this composition has returned a
            // Uri.
            exportedUri?.let { uri ->
                OutlinedButton(
                    onClick = {
                        val share = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // Setting the Uri as ClipData as well as EXTRA_STREAM lets the
                            // read-permission flag below cover it for the app that receives it.
                            clipData = ClipData.newRawUri("CarNat 日志", uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        runCatching { context.startActivity(Intent.createChooser(share, "分享投屏日志")) }
                            .onFailure { errorMessage = "无法打开分享面板" }
                    },
                    enabled = active && !exporting
                ) { Text("分享日志") }
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Text("导出到下载目录需要 Android 10 或更高版本。")
        }
        // An error is shown in place of the export confirmation; a later successful refresh clears
        // the error, and the confirmation then shows again.
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            ?: exportedUri?.let { Text("已导出到「Download/CarNat」", color = MaterialTheme.colorScheme.primary) }
        Card(modifier = Modifier.fillMaxWidth()) {
            SelectionContainer {
                Text(
                    recentLog.ifEmpty { "暂无投屏日志" },
                    modifier = Modifier.padding(16.dp),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Renders with active = true so the enabled states are visible; inspection mode keeps it from
 * touching ProjectionLog.
 */
@Preview
@Composable private fun ProjectionLogPreview() = CarNatTheme(dynamicColor = false) { ProjectionLogScreen(active = true) }
