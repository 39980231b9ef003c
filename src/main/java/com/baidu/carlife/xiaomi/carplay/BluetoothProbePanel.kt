/*
 * Shows a Compose panel that collects a receiver MAC and an optional local MAC, obtains the needed
 * permissions, and runs a BluetoothReceiverProbe on the IO dispatcher while its state text is
 * shown. The `probe` state holds the running probe. start publishes it through onProbe, and each
 * later callback compares activeProbe() with its own probe. Because of this check, a stopped,
 * timed-out or failed run cannot overwrite the message or clear a newer probe. A 100-second timer
 * closes the probe unless the stream starts first.
 */
package com.baidu.carlife.xiaomi.carplay

import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BluetoothProbePanel(
    pin: String,
    validPin: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var receiverInput by remember { mutableStateOf("") }
    var localAddressInput by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var probe by remember { mutableStateOf<BluetoothReceiverProbe?>(null) }
    // Permissions are checked again instead of reading the result map, so start runs only when
    // none are still missing; otherwise the prompt text is shown.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (missingReceiverPermissions(context).isEmpty()) {
            start(context, pin, scope, { message = it }, receiverInput, localAddressInput, { probe }) { probe = it }
        } else {
            message = "请允许附近设备和局域网访问权限，以连接车机"
        }
    }
    // Close the probe that was active when this effect started
    DisposableEffect(probe) {
        // Captures this probe so that when `probe` changes or the panel leaves composition, this
        // instance is closed.
        val active = probe
        onDispose { active?.close() }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both inputs are disabled while a probe exists, so the values a run started with cannot
        // be edited mid-run.
        OutlinedTextField(
            value = receiverInput,
            onValueChange = { receiverInput = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = probe == null,
            label = { Text("重启后第2轮填写 HU 接收端 MAC") },
            singleLine = true,
        )
        if (validPin) {
            OutlinedTextField(
                value = localAddressInput,
                onValueChange = { localAddressInput = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = probe == null,
                label = { Text("重启后第2轮填写本机最新 MAC") },
                singleLine = true,
            )
        }
        // Stop is always enabled while running. To start, the receiver must be non-blank and the
        // pin empty or valid. The local MAC must be blank, or the pin valid and the trimmed text
        // match the bluetoothAddress pattern. For example, a filled receiver, empty pin and blank
        // local MAC enables the button.
        val canStart = probe != null || (receiverInput.isNotBlank() && (pin.isEmpty() || validPin)
            && (localAddressInput.isBlank() || validPin && CarPlayScreenProbe.bluetoothAddress.matches(localAddressInput.trim())))
        Button(
            onClick = {
                val active = probe
                if (active != null) {
                    // State is cleared before closing so that the run's callbacks see a different
                    // active probe and stay silent.
                    probe = null
                    active.close()
                    message = "蓝牙诊断已停止"
                } else {
                    val missing = missingReceiverPermissions(context)
                    if (missing.isEmpty()) {
                        start(context, pin, scope, { message = it }, receiverInput, localAddressInput, { probe }) { probe = it }
                    } else launcher.launch(missing)
                }
            },
            enabled = canStart,
        ) { Text(if (probe == null) "等待接收端蓝牙连接" else "停止蓝牙诊断") }
        if (message.isNotBlank()) Text(message)
    }
}

private fun start(
    context: Context,
    pin: String,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    receiverInput: String,
    localAddressInput: String,
    activeProbe: () -> BluetoothReceiverProbe?,
    onProbe: (BluetoothReceiverProbe?) -> Unit,
) {
    // Returns before any probe is published, so the button stays in its start state.
    val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    if (adapter == null) {
        onMessage("手机没有蓝牙适配器")
        return
    }
    val address = receiverInput.trim()
    val localAddress = localAddressInput.trim()
    val probe = BluetoothReceiverProbe(context.getSystemService(ConnectivityManager::class.java))
    // The probe is published before either coroutine starts, so their identity checks can match
    // it.
    onProbe(probe)
    onMessage("正在启动蓝牙诊断")
    val timeout = scope.launch {
        delay(100_000)
        // Acts only if this probe is still active, because the user may already have stopped it or
        // started another.
        if (activeProbe() == probe) {
            onMessage("蓝牙诊断超时")
            onProbe(null)
            probe.close()
        }
    }
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                // The timer is cancelled once the stream starts, so the 100-second limit covers
                // only the wait for a connection.
                probe.run(adapter, receiverName = "", pin = pin, deviceId = localAddress, onStreamStarted = timeout::cancel, receiverAddress = address) { state ->
                    Log.i("CarNatIap2", state)
                    // State callbacks arrive on the IO thread, so they are sent back to the
                    // composition's scope before Compose state is written.
                    scope.launch {
                        if (activeProbe() == probe) onMessage(state)
                    }
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that scope cancellation propagates instead of being
            // reported as a diagnostic failure.
            throw error
        } catch (error: Exception) {
            if (activeProbe() == probe) {
                val text = "蓝牙诊断结束：${error.message ?: error.javaClass.simpleName}"
                onMessage(text)
                Log.i("CarNatIap2", text)
            }
        } finally {
            // Runs on success, failure and cancellation; the probe is cleared only if it is still
            // the active one.
            timeout.cancel()
            if (activeProbe() == probe) onProbe(null)
        }
    }
}
