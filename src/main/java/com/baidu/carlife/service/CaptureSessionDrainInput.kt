/*
 * Runs one queued input per worker pass for a capture session. It takes the input from
 * pendingInputs under that list's lock and skips it once the session is closed. It reposts itself
 * while inputs remain, so they run in queue order.
 */
package com.baidu.carlife.service

internal class CaptureSessionDrainInput(
    private val session: CarlifeConnectService.CaptureSession,
    private val service: CarlifeConnectService
) : Runnable {
    override fun run() {
        val input = synchronized(session.pendingInputs) {
            session.pendingInputs.removeFirstOrNull()
        }
        try {
            if (!session.closed) {
                input?.invoke()
            }
        } finally {
            // Keep draining while inputs remain; if rescheduling fails, drop the backlog.
            synchronized(session.pendingInputs) {
                session.inputDrainScheduled = session.pendingInputs.isNotEmpty() && service.worker.post(this)
                if (!session.inputDrainScheduled) {
                    session.pendingInputs.clear()
                }
            }
        }
    }
}
