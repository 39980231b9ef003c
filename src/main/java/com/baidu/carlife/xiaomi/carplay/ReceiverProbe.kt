/*
 * Shows a form for testing CarPlay receiver pairing. It collects a PIN, a host and a port, checks
 * them, and runs the verification on the IO dispatcher. The PIN and its validity are also passed
 * to BluetoothProbePanel. Pressing the button copies the inputs, clears the PIN field, sets
 * running, and launches the check. Stage callbacks and the final result or error are written to
 * message, and running keeps the three text fields and the button disabled until the check ends.
 */
package com.baidu.carlife.xiaomi.carplay

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Composable
fun ReceiverProbe() {
    // Below API 33 the composable emits nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

    val scope = rememberCoroutineScope()
    var endpoint by remember { mutableStateOf("") }
    var portText by remember { mutableStateOf("7000") }
    var pinCode by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var running by remember { mutableStateOf(false) }
    // Empty text gives null, and the field keeps at most five digits, so a value like 99999 parses
    // but then fails the range check below.
    val port = portText.toIntOrNull()
    // At least four ASCII digits; only ASCII digits and dashes allowed.
    val pinValid = pinCode.count { it in '0'..'9' } >= 4 && pinCode.all { it in '0'..'9' || it == '-' }
    // Example: PIN "12-34" has four digits and passes, but port text "0" or "70000" keeps the
    // button disabled.
    val connectEnabled = !running && endpoint.isNotBlank() && port != null && port in 1..65535 && pinValid

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "CarPlay 接收端配对测试",
            style = MaterialTheme.typography.titleMedium
        )
        OutlinedTextField(
            value = pinCode,
            onValueChange = { pinCode = it.take(16) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !running,
            label = { Text("CarPlay 配对 PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        BluetoothProbePanel(
            pin = pinCode,
            validPin = pinValid
        )
        OutlinedTextField(
            value = endpoint,
            onValueChange = { endpoint = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !running,
            label = { Text("接收端 IP 或域名") },
            singleLine = true
        )
        OutlinedTextField(
            value = portText,
            onValueChange = { value ->
                portText = value.filter { it.isDigit() }.take(5)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !running,
            label = { Text("端口") },
            keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        Button(
            onClick = {
                val validatedPort = checkNotNull(port)
                val validatedEndpoint = endpoint.trim()
                val validatedPin = pinCode
                pinCode = ""
                running = true
                message = ""
                scope.launch {
                    try {
                        message = withContext(Dispatchers.IO) {
                            CarPlayReceiverProbe.verify(
                                host = validatedEndpoint,
                                port = validatedPort,
                                pin = validatedPin,
                                onStage = { stage ->
                                    scope.launch {
                                        if (running) message = stage
                                    }
                                }
                            )
                        }
                    } catch (exception: CancellationException) {
                        // Cancellation is rethrown so it is not shown as a pairing failure.
                        throw exception
                    } catch (exception: Exception) {
                        // The exception's simple class name is used when it has no message.
                        message = "配对测试失败：${exception.message ?: exception.javaClass.simpleName}"
                    } finally {
                        // Reset on success, failure or cancellation alike, which re-enables the
                        // inputs.
                        running = false
                    }
                }
            },
            enabled = connectEnabled
        ) {
            Text(if (running) "正在验证" else "验证接收端配对")
        }
        // Nothing is shown while message is blank.
        if (message.isNotBlank()) {
            Text(message)
        }
    }
}
