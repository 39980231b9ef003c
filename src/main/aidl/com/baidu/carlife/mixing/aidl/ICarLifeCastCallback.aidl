package com.baidu.carlife.mixing.aidl;

import android.content.Intent;
import android.os.Bundle;
import com.baidu.carlife.mixing.MusicInfo;
import com.baidu.carlife.mixing.aidl.IRemoteAudioListener;
import com.baidu.carlife.mixing.aidl.IRemoteKeyListener;
import com.baidu.carlife.mixing.aidl.IRemoteTouchListener;

/** The callback the car-link app reports its cast to. */
interface ICarLifeCastCallback {
    void onCastPrepared(int displayId);
    void onCastError(int code, String message);
    void setTouchEventListener(IRemoteTouchListener listener);
    void setKeyEventListener(IRemoteKeyListener listener);
    void setAudioEventListener(IRemoteAudioListener listener);
    void onServiceReady();
    void notifyAudioState(int state);
    void addTouchListener(IRemoteTouchListener listener);
    void removeTouchListener(IRemoteTouchListener listener);
    void addKeyListener(IRemoteKeyListener listener);
    void removeKeyListener(IRemoteKeyListener listener);
    void notifyMusicProgress(long positionMs);
    void sendMusicInfo(in MusicInfo info);
    Bundle invokeMethod(in Intent intent);
    void addAudioListener(IRemoteAudioListener listener);
    void removeAudioListener(IRemoteAudioListener listener);
    void onServiceDestroy();
}
