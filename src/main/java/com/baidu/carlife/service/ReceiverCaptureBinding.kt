/*
 * Deferred action that binds the capture session at the chosen resolution, skipped when the
 * service is stopping or has replaced this probe since creation (identity check).
 */
package com.baidu.carlife.service

import com.baidu.carlife.xiaomi.carplay.BluetoothReceiverProbe
import com.baidu.carlife.xiaomi.carplay.CarPlayResolution

internal class ReceiverCaptureBinding(
    private val service: CarlifeConnectService,
    private val probe: BluetoothReceiverProbe,
    private val capture: CarlifeConnectService.CaptureSession,
    private val chosen: CarPlayResolution,
) {

    operator fun invoke() {
        if (service.receiverProbe !== probe || service.stopping) return
        service.bindCapture(capture, chosen)
    }
}
