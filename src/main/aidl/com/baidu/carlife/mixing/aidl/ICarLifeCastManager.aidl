package com.baidu.carlife.mixing.aidl;

import com.baidu.carlife.mixing.CastConfig;
import com.baidu.carlife.mixing.aidl.ICarLifeCastCallback;
import com.baidu.carlife.mixing.aidl.ISystemAudioCallback;

/** The car-link app's cast service. */
interface ICarLifeCastManager {
    void setCastCallback(ICarLifeCastCallback callback);
    void setSystemAudioCallback(ISystemAudioCallback callback);
    void prepareCast(in CastConfig config);
    void stopCast();
}
