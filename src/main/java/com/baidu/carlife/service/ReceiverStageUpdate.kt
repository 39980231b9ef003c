/*
 * Writes the stage text into receiverStatus of the shared state, unless the service has swapped in
 * a different receiver probe since this object was made.
 */
package com.baidu.carlife.service

import com.baidu.carlife.xiaomi.carplay.BluetoothReceiverProbe

import kotlinx.coroutines.flow.update

internal class ReceiverStageUpdate(
    private val service: CarlifeConnectService,
    private val probe: BluetoothReceiverProbe,
    private val stage: String,
) {

    operator fun invoke() {
        if (service.receiverProbe !== probe) return

        CarlifeConnectService.mutableState.update {
            it.copy(receiverStatus = stage)
        }
    }
}
