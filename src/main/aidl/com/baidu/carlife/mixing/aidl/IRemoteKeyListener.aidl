package com.baidu.carlife.mixing.aidl;

import android.view.KeyEvent;

/** The car-link app's key listener. */
interface IRemoteKeyListener {
    boolean onKeyEvent(in KeyEvent event);
}
