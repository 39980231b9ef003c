/*
 * Reduces a capture status to the two link indicators and one message that the projection screen
 * shows. An unsupported device forces PENDING links and a fixed message. Otherwise a local error,
 * the status's own error, a FAILED phase or a FAILED receiver connection all mark the result as
 * failed. The message then falls back through the receiver's status text to a phrase chosen by
 * phase.
 */
package com.baidu.carlife.xiaomi.carplay

import com.baidu.carlife.service.CapturePhase
import com.baidu.carlife.service.CaptureStatus
import com.baidu.carlife.service.ReceiverConnection

fun CaptureStatus.connectionStatus(
    supported: Boolean = true,
    localError: String? = null
): ProjectionConnectionStatus {
    // localError wins over the status's own error when both are set.
    val failure = localError ?: error
    val isFailed = supported && (
        failure != null ||
            phase == CapturePhase.FAILED ||
            receiverConnection == ReceiverConnection.FAILED
        )
    // Connected needs an active capture and a CONNECTED receiver with no failure.
    val isConnected = supported && !isFailed && active && receiverConnection == ReceiverConnection.CONNECTED

    val carWithLink = when {
        // This is checked before failure, so a RECEIVING phase with an error still reports CarWith
        // as CONNECTED while the receiver link shows FAILED.
        supported && phase == CapturePhase.RECEIVING -> ProjectionLinkStatus.CONNECTED
        isFailed -> ProjectionLinkStatus.FAILED
        !supported -> ProjectionLinkStatus.PENDING
        phase == CapturePhase.ARMED ||
            phase == CapturePhase.BINDING ||
            phase == CapturePhase.WAITING_FOR_FRAMES -> ProjectionLinkStatus.CONNECTING
        else -> ProjectionLinkStatus.PENDING
    }

    val receiverLink = when {
        isFailed -> ProjectionLinkStatus.FAILED
        isConnected -> ProjectionLinkStatus.CONNECTED
        supported && active -> ProjectionLinkStatus.CONNECTING
        else -> ProjectionLinkStatus.PENDING
    }

    // The order sets precedence: unsupported beats everything, then success, then the failure
    // text, so a failed connection shows the error rather than the phase phrase.
    val message = when {
        !supported -> "CarPlay 投屏需要 Android 13 或更新版本"
        isConnected -> "连接成功"
        failure != null -> failure
        else -> receiverStatus ?: when {
            phase == CapturePhase.ARMED -> "正在启动 CarWith"
            phase == CapturePhase.BINDING ||
                phase == CapturePhase.WAITING_FOR_FRAMES -> "正在准备 CarWith 画面"
            phase == CapturePhase.WAITING_FOR_RECEIVER -> "正在等待车载 CarPlay 连接"
            phase == CapturePhase.READY_TO_START_CAR_WITH -> "车机连接成功，返回 CarNat 即可启动 CarWith"
            phase == CapturePhase.RECEIVING -> "正在投屏"
            phase == CapturePhase.STOPPED -> "投屏已停止"
            else -> "等待连接"
        }
    }
    return ProjectionConnectionStatus(carWithLink, receiverLink, message)
}
