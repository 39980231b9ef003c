package com.baidu.carlife.mixing.aidl;

/** The callback through which the car-link app offers its system audio. */
interface ISystemAudioCallback {
    int getStreamData(out byte[] buffer);
    boolean startAudio();
    void stopAudio();
    void onAudioStreamReady(in byte[] data, int stream, int sampleRate, int channels, int format);
    void onAudioStateChange(int stream, int state);
    void onAudioStateChangeWithParams(int stream, int state, int sampleRate, int channels, int format);
}
