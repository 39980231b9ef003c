/*
 * Hosts the Compose UI and, while the activity is resumed, watches the connection service's state.
 * Each emitted state asks the service to claim the launch for this activity, and only a successful
 * claim starts the external car-link activity. A missing or refused launch target is logged and
 * reported back to the service. The UI shows two startup dialogs in sequence over the main app.
 */
package com.baidu.carlife.xiaomi

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.baidu.carlife.service.CarlifeConnectService
import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog
import com.baidu.carlife.xiaomi.ui.CarNatApp
import com.baidu.carlife.xiaomi.ui.theme.CarNatTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ProjectionMonitorScreen()
        }
        // repeatOnLifecycle stops collecting when the activity leaves RESUMED and starts again on
        // return, so launch attempts happen only while this screen is in front.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                CarlifeConnectService.state.collect {
                    // The emitted value itself is ignored: every state change just triggers
                    // another claim, and only a true result opens the target.
                    if (CarlifeConnectService.claimCarWithLaunch(this@MainActivity)) {
                        openCarWith()
                    }
                }
            }
        }
    }

    private fun openCarWith() {
        val carLink = ComponentName(
            "com.miui.carlink",
            "com.miui.carlink.castfwk.usb.CarlifeAdbActivity",
        )
        try {
            // The restart is announced before startActivity. If the start then throws, the
            // expectation has already been recorded, and only the failure report below follows.
            ProjectionLog.expectCarWithRestart(this)
            startActivity(Intent().setComponent(carLink))
        } catch (e: ActivityNotFoundException) {
            // ActivityNotFoundException means the named component is not installed or not
            // resolvable. It is logged, and the service receives a reason string.
            ProjectionLog.failure("打开 CarWith 失败", e)
            CarlifeConnectService.reportCarWithLaunchFailure(
                this,
                "当前 CarWith 版本没有公开启动入口",
            )
        } catch (e: SecurityException) {
            // SecurityException means the component exists but refused to be started by this app,
            // for example because it is not exported.
            ProjectionLog.failure("CarWith 启动入口权限不足", e)
            CarlifeConnectService.reportCarWithLaunchFailure(
                this,
                "CarWith 未开放投屏启动入口",
            )
        }
    }
}

/** The activity's whole content: the startup notices over the app, in the app theme. */
@Composable
fun ProjectionMonitorScreen() {
    CarNatTheme {
        CarNatApp()
        StartupDialogs()
    }
}

/**
 * Shows the safety notice first, then the disclaimer, and then nothing.
 */
@Composable
fun StartupDialogs() {
    // 0: safety notice, 1: disclaimer, anything else: no dialog
    var step by rememberSaveable { mutableIntStateOf(0) }

    // The step only moves 0 → 1 → 2, and no code here resets it.
    when (step) {
        0 -> StartupDialog(
            icon = R.drawable.ic_warning,
            title = "安全驾驶须知",
            message =
                "本应用程序并未获得手机厂商与汽车厂商的官方支持，请勿依赖该软件。\n\n" +
                "请严格遵守交通法规，保持安全驾驶，严禁在行驶途中操作本应用程序。\n\n" +
                "若在驾驶途中遇到断开连接等故障，严禁在行驶途中调试本软件，在确认安全的前提下驻车进行检查。\n" +
                "若行驶中导航功能失效，应当按照当前道路与交通标志要求安全行驶，在确认安全的前提下驻车进行检查。",
            confirmLabel = "确定",
            onClose = { step = 1 }
        )
        1 -> StartupDialog(
            icon = R.drawable.ic_gavel,
            title = "免责声明",
            message =
                "本软件（或项目）仅供个人学习、技术研究与交流使用，严禁用于任何商业用途或非法用途。" +
                "使用本软件所产生的一切后果及法律责任均由使用者本人承担，作者及贡献者不承担任何直接或间接的责任。" +
                "请在下载后 24 小时内从您的设备中删除本软件。如您不同意上述条款，请立即停止使用并卸载。",
            confirmLabel = "确定",
            onClose = { step = 2 }
        )
    }
}

@Composable
private fun StartupDialog(
    @androidx.annotation.DrawableRes icon: Int,
    title: String,
    message: String,
    confirmLabel: String,
    onClose: () -> Unit
) {
    // Back or an outside tap calls onClose just as the button does, so any dismissal advances the
    // step. A blank title or message becomes null, and the dialog then leaves out that slot.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) {
                Text(confirmLabel)
            }
        },
        icon = {
            Icon(
                painter = painterResource(icon),
                contentDescription = null
            )
        },
        title = title.takeIf { it.isNotBlank() }?.let {
            { Text(it) }
        },
        text = message.takeIf { it.isNotBlank() }?.let {
            { Text(it) }
        }
    )
}
