/*
 * Measures encoder throughput for a capture session and publishes it, with the running totals, in
 * the shared state. It reposts itself every OUTPUT_SAMPLE_MS until the session closes.
 */
package com.baidu.carlife.service

import android.os.SystemClock

import kotlinx.coroutines.flow.update

internal class CaptureSessionSampleOutputTask(
    private val session: CarlifeConnectService.CaptureSession,
    private val service: CarlifeConnectService
) : Runnable {
    override fun run() {
        if (session.closed) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Elapsed time is at least 1 ms, so the rates never divide by zero. For example, 60 frames
        // and 1,500,000 bytes over 2,000 ms give 30 fps and 1,500,000 × 0.008 / 2,000 = 6 Mbps.
        val elapsed = (now - session.sampledAtMs).coerceAtLeast(1L)
        val framesPerSecond = (session.frames - session.sampledFrames) * 1_000.0 / elapsed
        val megabitsPerSecond = (session.bytes - session.sampledBytes) * 0.008 / elapsed
        session.sampledAtMs = now
        session.sampledFrames = session.frames
        session.sampledBytes = session.bytes
        CarlifeConnectService.mutableState.update {
            it.copy(
                frames = session.frames,
                bytes = session.bytes,
                outputFps = framesPerSecond,
                outputMbps = megabitsPerSecond
            )
        }
        service.worker.postDelayed(this, CarlifeConnectService.OUTPUT_SAMPLE_MS)
    }
}
