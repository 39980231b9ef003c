/*
 * Runs one Bluetooth receiver probe session on the IO dispatcher and turns its callbacks into
 * state updates launched on the service's projection scope. The callbacks set local flags:
 * streamed once video starts, readResolution when only the resolution is wanted, and
 * captureResolution when the first resolution arrives. After the probe returns or throws, the
 * outcome is reported only if service.receiverProbe still refers to this probe, so a superseded
 * session changes nothing. The finally block always cancels the timeout. For the current probe it
 * also clears the probe, resets diagnostics and hands any read resolution to prepareCarWithLaunch.
 */
package com.baidu.carlife.service

import android.bluetooth.BluetoothAdapter
import android.util.Log
import com.baidu.carlife.xiaomi.carplay.BluetoothReceiverProbe
import com.baidu.carlife.xiaomi.carplay.CarPlayResolution
import com.baidu.carlife.xiaomi.carplay.ProjectionPreferences
import com.baidu.carlife.xiaomi.carplay.ReceiverDiagnostics
import com.baidu.carlife.xiaomi.carplay.ReceiverSettings
import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ReceiverStartTask(
    private val service: CarlifeConnectService,
    private val adapter: BluetoothAdapter,
    private val probe: BluetoothReceiverProbe,
    private val settings: ReceiverSettings,
    private val capture: CarlifeConnectService.CaptureSession,
    private val preferences: ProjectionPreferences,
    private val expectedResolution: CarPlayResolution?,
    private val timeout: Job,
    private val readResolutionOnly: Boolean,
    private val deviceId: String,
    private val fromCarWith: Boolean,
) {
    suspend fun run() {
        var streamed = false
        var error: String? = null
        var readResolution: CarPlayResolution? = null
        // Starts as the expected resolution; when it is null, the first received resolution
        // becomes the capture resolution and later ones are handled as changes.
        var captureResolution = expectedResolution
        try {
            withContext(Dispatchers.IO) {
                // When fromCarWith is true, receiver name and address are passed empty and no
                // retry after disconnect is requested.
                probe.run(
                    adapter = adapter,
                    receiverName = settings.name.takeUnless { fromCarWith }.orEmpty(),
                    pin = settings.networkPairingCode,
                    deviceId = deviceId,
                    onStreamStarted = { streamed = true; timeout.cancel(); service.projectionScope.launch { ReceiverConnectedUpdate(service, probe)() } },
                    receiverAddress = settings.receiverAddress.takeUnless { fromCarWith }.orEmpty(),
                    onResolution = { received ->
                        val current = captureResolution
                        when {
                            // In resolution-only mode the value is only recorded, and no capture
                            // is bound.
                            readResolutionOnly -> readResolution = received
                            current == null -> {
                                // For the first resolution, preferences are applied and the result
                                // is stored, so later callbacks take the else branch, and the
                                // capture is bound to that adjusted resolution.
                                val applied = preferences.applyTo(received)
                                captureResolution = applied
                                service.projectionScope.launch { ReceiverCaptureBinding(service, probe, capture, applied)() }
                            }
                            else -> {
                                // A display change counts only when there is no manual display
                                // mode and the stored resolution's encoder settings differ from
                                // the newly adjusted one; the changed update is sent either way.
                                val differentDisplay = preferences.manualDisplayMode == null &&
                                    !current.matchesEncoderSettings(preferences.applyTo(received))
                                service.projectionScope.launch { ReceiverChangedUpdate(service, probe, differentDisplay)() }
                                if (differentDisplay) {
                                    Log.i("CarNatCapture", "Receiver display changed; keeping the active CarWith capture")
                                }
                            }
                        }
                    },
                    onDiagnostics = { service.projectionScope.launch { ReceiverDiagnosticsUpdate(service, probe, it)() } },
                    readResolutionOnly = readResolutionOnly,
                    preferences = preferences,
                    retryAfterDisconnect = !fromCarWith,
                    onReconnecting = { service.projectionScope.launch { ReceiverPendingUpdate(service, probe)() } },
                    onStage = { stage ->
                        ProjectionLog.stage(stage)
                        Log.i("CarNatIap2", stage)
                        service.projectionScope.launch { ReceiverStageUpdate(service, probe, stage)() }
                    },
                )
            }
            // A normal return with no stream and no read resolution is turned into an error, so
            // the catch block reports it; a superseded probe returns quietly.
            if (!streamed && readResolution == null && service.receiverProbe === probe) throw IOException("CarPlay 接收端在画面开始前断开")
        } catch (e: Exception) {
            // A failed session must not hand its resolution on to the CarWith launch.
            readResolution = null
            if (service.receiverProbe === probe) {
                ProjectionLog.failure("车机会话结束", e)
                Log.i("CarNatIap2", "Receiver session ended", e)
                val message = e.message ?: "投屏连接失败"
                error = message
                // Capture fails if nothing has streamed yet, or in any CarWith session; otherwise
                // the finally block marks the connection FAILED instead.
                if (!streamed || fromCarWith) service.worker.post { capture.fail(message) }
            }
        } finally {
            // Cancelled even for a superseded probe, so the timeout cannot fire after this
            // session.
            timeout.cancel()
            if (service.receiverProbe === probe) {
                service.receiverProbe = null
                // A stream that started outside CarWith ends as FAILED, using the caught message
                // or a default disconnect text.
                if (streamed && !fromCarWith) CarlifeConnectService.mutableState.update {
                    it.copy(receiverConnection = ReceiverConnection.FAILED, error = error ?: "投屏连接已断开")
                }
                CarlifeConnectService.mutableReceiverDiagnostics.value = ReceiverDiagnostics()
                // Non-null only after a resolution-only run without an exception, since the catch
                // block clears it.
                readResolution?.let(service::prepareCarWithLaunch)
                // A CarWith session that streamed and ended without error ends the capture
                // normally rather than failing it.
                if (streamed && fromCarWith && error == null) service.worker.post { capture.end() }
            }
        }
    }
}
