/*
 * Receives CarWith's cast callbacks over Binder for one capture session and posts each one to the
 * service's worker thread before it touches session or shared service state. Each listener
 * registration updates two things: the session's listener field and the matching static sink on
 * CarlifeConnectService. Other code therefore sees a sink only while a listener is attached. The
 * prepare, set, add and destroy paths skip work once session.closed is true. The remove paths
 * instead compare binders, and they clear a global sink only if it still belongs to this session.
 * CarWith errors and service destruction end the session through session.fail.
 */
package com.baidu.carlife.service

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.baidu.carlife.mixing.MusicInfo
import com.baidu.carlife.mixing.aidl.ICarLifeCastCallback
import com.baidu.carlife.mixing.aidl.IRemoteAudioListener
import com.baidu.carlife.mixing.aidl.IRemoteKeyListener
import com.baidu.carlife.mixing.aidl.IRemoteTouchListener
import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog

import kotlinx.coroutines.flow.update

internal class CaptureSessionCallback(
    private val service: CarlifeConnectService,
    private val session: CarlifeConnectService.CaptureSession
) : ICarLifeCastCallback.Stub() {
    /**
     * Binder calls arrive off the worker thread, so the display id is set on the worker and only
     * while the session is open. The prepared display waits for its first frame.
     */
    override fun onCastPrepared(displayId: Int) {
        service.worker.post {
            if (!session.closed) {
                Log.i("CarNatCapture", "onCastPrepared displayId=$displayId")
                // The phase is never moved back from RECEIVING, so a repeated prepare after frames
                // have started keeps the receiving state. Any other phase becomes
                // WAITING_FOR_FRAMES, and the old detail text is cleared.
                CarlifeConnectService.mutableState.update {
                    it.copy(
                        phase = if (it.phase == CapturePhase.RECEIVING) it.phase else CapturePhase.WAITING_FOR_FRAMES,
                        displayId = displayId,
                        detail = null
                    )
                }
            }
        }
    }

    override fun onCastError(code: Int, message: String?) {
        // There is no closed check here. The code and message go to session.fail, and a fixed
        // placeholder replaces a null message.
        service.worker.post { session.fail("CarWith returned error $code: ${message ?: "no detail"}") }
    }

    /**
     * Passing null detaches the listener: the session field becomes null, the global touch sink is
     * cleared and touchReady turns false in the shared state.
     */
    override fun setTouchEventListener(listener: IRemoteTouchListener?) = attach("车机触摸", "touch", listener != null) {
        session.touchListener = listener
        CarlifeConnectService.remoteTouchSink = if (listener != null) session.touchSink else null
        CarlifeConnectService.mutableState.update { it.copy(touchReady = listener != null) }
    }

    /**
     * This follows the same pattern as touch but sets no state flag; only the session field and
     * the global key sink change.
     */
    override fun setKeyEventListener(listener: IRemoteKeyListener?) = attach("车机按键", "key", listener != null) {
        session.keyListener = listener
        CarlifeConnectService.remoteKeySink = if (listener != null) session.keySink else null
    }

    override fun setAudioEventListener(listener: IRemoteAudioListener?) = attach("车机麦克风", "microphone", listener != null) {
        session.audioListener = listener
        CarlifeConnectService.remoteMicrophoneSink = if (listener != null) session.microphoneSink else null
    }

    /** Applies a CarWith listener on the worker while the session is open, and logs it. */
    private fun attach(label: String, kind: String, present: Boolean, apply: () -> Unit) {
        service.worker.post {
            if (session.closed) return@post
            apply()
            ProjectionLog.event("$label · CarWith 监听 $present")
            Log.i("CarNatCapture", "CarWith $kind listener=$present")
        }
    }

    override fun onServiceReady() {
        Log.i("CarNatCapture", "onServiceReady")
    }

    override fun notifyAudioState(state: Int) {
    }

    /**
     * Unlike setTouchEventListener, a null listener is ignored here instead of detaching, and
     * touchReady in the shared state is not updated.
     */
    override fun addTouchListener(listener: IRemoteTouchListener?) {
        if (listener == null) {
            return
        }
        service.worker.post {
            if (session.closed) return@post
            session.touchListener = listener
            CarlifeConnectService.remoteTouchSink = session.touchSink
        }
    }

    override fun removeTouchListener(listener: IRemoteTouchListener?) {
        service.worker.post {
            // Removal does nothing unless the given binder matches the current listener. A null
            // argument matches only when no listener is set, and then the contacts and down time
            // are still reset.
            if (listener?.asBinder() != session.touchListener?.asBinder()) return@post
            session.touchListener = null
            session.contacts.clear()
            session.touchDownTime = null
            // This identity check leaves the global sink alone if a different sink has since been
            // installed there.
            if (CarlifeConnectService.remoteTouchSink === session.touchSink) {
                CarlifeConnectService.remoteTouchSink = null
            }
        }
    }

    override fun addKeyListener(listener: IRemoteKeyListener?) {
        if (listener == null) {
            return
        }
        service.worker.post {
            if (session.closed) return@post
            session.keyListener = listener
            CarlifeConnectService.remoteKeySink = session.keySink
        }
    }

    override fun removeKeyListener(listener: IRemoteKeyListener?) {
        service.worker.post {
            if (listener?.asBinder() != session.keyListener?.asBinder()) return@post
            session.keyListener = null
            if (CarlifeConnectService.remoteKeySink === session.keySink) {
                CarlifeConnectService.remoteKeySink = null
            }
        }
    }

    override fun notifyMusicProgress(positionMs: Long) {
    }

    override fun sendMusicInfo(info: MusicInfo?) {
    }

    /**
     * Only the carlife_music_sample_rate action is answered. Every other intent, including a null
     * one, gets an empty Bundle.
     */
    override fun invokeMethod(intent: Intent?): Bundle {
        val result = Bundle()
        if (intent?.action == "carlife_music_sample_rate") {
            result.putInt("music_sample_rate", 44100)
            Log.i("CarNatCapture", "Reported CarWith music sample rate: 44100 Hz")
        }
        return result
    }

    override fun addAudioListener(listener: IRemoteAudioListener?) {
        if (listener == null) {
            return
        }
        service.worker.post {
            if (session.closed) return@post
            session.audioListener = listener
            CarlifeConnectService.remoteMicrophoneSink = session.microphoneSink
        }
    }

    override fun removeAudioListener(listener: IRemoteAudioListener?) {
        service.worker.post {
            if (listener?.asBinder() != session.audioListener?.asBinder()) return@post
            session.audioListener = null
            if (CarlifeConnectService.remoteMicrophoneSink === session.microphoneSink) {
                CarlifeConnectService.remoteMicrophoneSink = null
            }
        }
    }

    override fun onServiceDestroy() {
        service.worker.post {
            // A destroy that arrives after the session has closed is ignored, so a finished
            // session is not failed a second time.
            if (!session.closed) {
                session.fail("CarWith ended the cast")
            }
        }
    }
}
