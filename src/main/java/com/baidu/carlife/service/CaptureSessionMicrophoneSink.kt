/*
 * Wraps a capture session as a function that hands each microphone frame to deliverMicrophone and
 * returns its result.
 */
package com.baidu.carlife.service

internal class CaptureSessionMicrophoneSink(
    private val session: CarlifeConnectService.CaptureSession
) : (ByteArray) -> Boolean {
    override fun invoke(frame: ByteArray): Boolean {
        return session.deliverMicrophone(frame)
    }
}
