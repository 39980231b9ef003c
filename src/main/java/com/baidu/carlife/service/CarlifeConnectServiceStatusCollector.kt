/*
 * Updates the projection notification when the emitted connection status differs from the last one
 * shown. It works only after a first status has been recorded and while the service is active and
 * not stopping. It waits 500 ms, then re-checks everything against the service-wide state before
 * notifying.
 */
package com.baidu.carlife.service

import android.app.NotificationManager
import android.util.Log

import com.baidu.carlife.xiaomi.carplay.connectionStatus

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class CarlifeConnectServiceStatusCollector(
    private val service: CarlifeConnectService,
) : FlowCollector<CaptureStatus> {

    override suspend fun emit(value: CaptureStatus) {
        val baseline = service.lastNotificationStatus ?: return
        if (service.stopping || !value.active) return
        if (value.connectionStatus() == baseline) return

        // After the pause, the checks use the shared state rather than the emitted value, so an
        // outdated emission cannot overwrite a newer status.
        delay(500)
        val status = CarlifeConnectService.state.value
        if (service.stopping || !status.active) return
        // Re-read the latest state after the delay before updating the notification.
        val current = service.lastNotificationStatus ?: return
        val next = status.connectionStatus()
        if (next == current) return

        try {
            service.getSystemService(NotificationManager::class.java)
                .notify(CarlifeConnectService.NOTIFICATION_ID, service.projectionNotification(next))
            // The status is recorded only after notify succeeds, so a failed update is tried again
            // on the next emission that differs.
            service.lastNotificationStatus = next
        } catch (error: RuntimeException) {
            Log.w("CarNatCapture", "Unable to update the projection notification", error)
        }
    }
}
