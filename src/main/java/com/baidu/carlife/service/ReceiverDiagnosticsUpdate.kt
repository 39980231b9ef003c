/*
 * Publishes the given diagnostics to the service-wide diagnostics value, skipped when the probe
 * that produced them is no longer the service's current receiver probe.
 */
package com.baidu.carlife.service

import com.baidu.carlife.xiaomi.carplay.BluetoothReceiverProbe
import com.baidu.carlife.xiaomi.carplay.ReceiverDiagnostics

internal class ReceiverDiagnosticsUpdate(
    private val service: CarlifeConnectService,
    private val probe: BluetoothReceiverProbe,
    private val diagnostics: ReceiverDiagnostics,
) {

    operator fun invoke() {
        if (service.receiverProbe !== probe) return
        CarlifeConnectService.mutableReceiverDiagnostics.value = diagnostics
    }
}
