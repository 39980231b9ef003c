/*
 * Sets receiverConnection to CONNECTED in the shared service state, ignored once the service's
 * receiver probe is no longer this exact probe instance.
 */
package com.baidu.carlife.service

import com.baidu.carlife.xiaomi.carplay.BluetoothReceiverProbe

import kotlinx.coroutines.flow.update

internal class ReceiverConnectedUpdate(
    private val service: CarlifeConnectService,
    private val probe: BluetoothReceiverProbe,
) {

    operator fun invoke() {
        if (service.receiverProbe !== probe) return

        CarlifeConnectService.mutableState.update {
            it.copy(receiverConnection = ReceiverConnection.CONNECTED)
        }
    }
}
