package com.baidu.carlife.service

import android.util.Log

import com.baidu.carlife.mixing.aidl.ISystemAudioCallback
import com.baidu.carlife.xiaomi.carplay.CarPlayMediaAudio

internal class CaptureSessionAudioCallback : ISystemAudioCallback.Stub() {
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
