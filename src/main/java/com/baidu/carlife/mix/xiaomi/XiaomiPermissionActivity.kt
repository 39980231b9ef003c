/*
 * Reports to its caller whether the phone is ready for CarWith setup, then closes at once without
 * showing anything. It returns RESULT_OK only when the calling package matches a fixed name and
 * capture is ready. Capture counts as ready if the service's capture phase is ARMED, or, on
 * Android 13 or later, if CarWith mode is saved and no receiver permissions are missing.
 */
package com.baidu.carlife.mix.xiaomi

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.baidu.carlife.service.CapturePhase
import com.baidu.carlife.service.CarlifeConnectService
import com.baidu.carlife.xiaomi.carplay.ConnectionMode
import com.baidu.carlife.xiaomi.carplay.missingReceiverPermissions

class XiaomiPermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The service state is read only once, because the activity finishes within this same
        // call.
        val state = CarlifeConnectService.state.value
        // Ready when capture is armed, or when CarWith mode is selected and all receiver permissions are granted
        val accepted = state.phase == CapturePhase.ARMED || (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ConnectionMode.load(this) == ConnectionMode.CAR_WITH &&
                missingReceiverPermissions(this).isEmpty()
            )
        // callingPackage is null unless the activity was started for a result, so a plain launch
        // always gets RESULT_CANCELED.
        val trusted = callingPackage == "com.miui.carlink" && accepted
        Log.i(TAG, "CarWith setup readiness: $trusted")
        setResult(if (trusted) RESULT_OK else RESULT_CANCELED)
        finish()
    }

    private companion object { const val TAG = "CarNatCapture" }
}
