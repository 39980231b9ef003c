package com.baidu.carlife.mixing.aidl;

/** The car-link app's microphone listener. */
interface IRemoteAudioListener {
    void onReceiveAudioStream(in byte[] data, int sampleRate, int channels, int format);
}
