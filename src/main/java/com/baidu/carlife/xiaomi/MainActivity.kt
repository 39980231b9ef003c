package com.baidu.carlife.xiaomi

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.baidu.carlife.service.CarlifeConnectService
import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ProjectionMonitorScreen()
        }
        lifecycleScope.launch {
            // Collects only while resumed, so state changes never start CarWith from a hidden
            // screen; collection restarts on each resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                CarlifeConnectService.state.collect {
                    if (CarlifeConnectService.claimCarWithLaunch(this@MainActivity)) {
                        openCarWith()
                    }
                }
            }
        }
    }

    private fun openCarWith() {
        // An explicit component means no chooser is shown.
        val carLink = ComponentName(
            "com.miui.carlink",
            "com.miui.carlink.castfwk.usb.CarlifeAdbActivity",
        )
        // A missing target or a refused launch is reported rather than crashing; other exceptions
        // still propagate.
        try {
            // Called before startActivity so it comes before anything the launched activity
            // triggers.
            ProjectionLog.expectCarWithRestart(this)
            startActivity(Intent().setComponent(carLink))
        } catch (e: ActivityNotFoundException) {
            ProjectionLog.failure("打开 CarWith 失败", e)
            CarlifeConnectService.reportCarWithLaunchFailure(
                this,
                "当前 CarWith 版本没有公开启动入口",
            )
        } catch (e: SecurityException) {
            ProjectionLog.failure("CarWith 启动入口权限不足", e)
            CarlifeConnectService.reportCarWithLaunchFailure(
                this,
                "CarWith 未开放投屏启动入口",
            )
        }
    }
}
