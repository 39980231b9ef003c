/*
 * Marks the receiver as PENDING with a fixed status text, only while its probe is still the
 * service's current probe (identity check).
 */
package com.baidu.carlife.service

import com.baidu.carlife.xiaomi.carplay.BluetoothReceiverProbe

import kotlinx.coroutines.flow.update

internal class ReceiverPendingUpdate(
    private val service: CarlifeConnectService,
    private val probe: BluetoothReceiverProbe,
) {

    operator fun invoke() {
        if (service.receiverProbe !== probe) return

        CarlifeConnectService.mutableState.update {
            // Both fields change in one atomic update, so observers never see PENDING paired with
            // the previous status text.
            it.copy(
                receiverStatus = "正在等待车机重新连接",
                receiverConnection = ReceiverConnection.PENDING,
            )
        }
    }
}
