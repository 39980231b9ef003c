package com.baidu.carlife.service

import android.util.Log

import com.baidu.carlife.mixing.aidl.ISystemAudioCallback
import com.baidu.carlife.xiaomi.carplay.CarPlayMediaAudio

internal class CaptureSessionAudioCallback : ISystemAudioCallback.Stub() {
    /**
     * CarWith's pull model is not used: startAudio returns false and no stream data is supplied.
     * Its audio arrives through onAudioStreamReady.
     */
    override fun getStreamData(buffer: ByteArray?) = 0
    override fun startAudio(): Boolean = false
    override fun stopAudio() = Unit

    /**
     * Passes every buffer, including a null one, straight to CarPlayMediaAudio with its stream,
     * rate, channel and format values.
     */
    override fun onAudioStreamReady(data: ByteArray?, stream: Int, sampleRate: Int, channels: Int, format: Int) {
        CarPlayMediaAudio.offer(data, stream, sampleRate, channels, format)
    }

    override fun onAudioStateChange(stream: Int, state: Int) {
        Log.d("CarNatCapture", "CarWith audio stream=$stream state=$state")
    }

    override fun onAudioStateChangeWithParams(stream: Int, state: Int, sampleRate: Int, channels: Int, format: Int) {}
}
