/*
 * Holds an immutable snapshot of a capture session: its phase, identifiers, frame and byte counts,
 * encoder output figures and receiver state.
 */
package com.baidu.carlife.service

/**
 * With every field defaulted, CaptureStatus() gives the idle state with zero counts.
 */
data class CaptureStatus(
    val phase: CapturePhase = CapturePhase.IDLE,
    val connectionType: Int? = null,
    val displayId: Int? = null,
    val frames: Long = 0,
    val bytes: Long = 0,
    val avcConfigBytes: Int? = null,
    val avcKeyFrameBytes: Int? = null,
    val error: String? = null,
    val receiverStatus: String? = null,
    val receiverConnection: ReceiverConnection = ReceiverConnection.PENDING,
    val receiverDisplayChanged: Boolean = false,
    val outputWidth: Int? = null,
    val outputHeight: Int? = null,
    val outputFps: Double? = null,
    val outputMbps: Double? = null,
    val targetVideoBitrateKbps: Int? = null,
    val encoderFpsLimit: Int? = null,
    val detail: String? = null,
    val touchReady: Boolean = false
) {
    /**
     * Read from phase on each access, so it never disagrees with it.
     */
    val active: Boolean
        get() = phase.isActive
}
