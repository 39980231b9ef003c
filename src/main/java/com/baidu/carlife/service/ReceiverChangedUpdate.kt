/*
 * Deferred state write recording whether the receiver display changed, dropped when the service's
 * current receiver probe is no longer this exact probe instance.
 */
package com.baidu.carlife.service

import com.baidu.carlife.xiaomi.carplay.BluetoothReceiverProbe

import kotlinx.coroutines.flow.update

internal class ReceiverChangedUpdate(
    private val service: CarlifeConnectService,
    private val probe: BluetoothReceiverProbe,
    private val changed: Boolean,
) {

    operator fun invoke() {
        if (service.receiverProbe !== probe) return

        CarlifeConnectService.mutableState.update {
            it.copy(receiverDisplayChanged = changed)
        }
    }
}
