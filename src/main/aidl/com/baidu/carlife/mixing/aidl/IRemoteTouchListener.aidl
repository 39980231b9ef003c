package com.baidu.carlife.mixing.aidl;

import android.view.MotionEvent;

/** The car-link app's touch listener. */
interface IRemoteTouchListener {
    boolean onTouchEvent(in MotionEvent event);
}
