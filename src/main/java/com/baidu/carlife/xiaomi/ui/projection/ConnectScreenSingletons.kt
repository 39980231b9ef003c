package com.baidu.carlife.xiaomi.ui.projection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.baidu.carlife.service.CapturePhase
import com.baidu.carlife.service.CaptureStatus
import com.baidu.carlife.service.ReceiverConnection
import com.baidu.carlife.xiaomi.R

/**
 * Composable lambda 单例容器
 * 用于缓存 Compose lambda，避免每次重组时创建新对象
 */
object ConnectScreenSingletons {

    /** 标题：本机蓝牙地址 */
    internal val phoneAddressLabel: @Composable () -> Unit = {
        Text(text = "本机蓝牙地址")
    }

    /** 示例地址 */
    internal val phoneAddressPlaceholder: @Composable () -> Unit = {
        Text(text = "AA:BB:CC:DD:EE:FF")
    }

    /** 设置图标 */
    internal val bluetoothSettingsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_settings_bluetooth),
            contentDescription = null,
        )
    }

    /** 帮助图标 */
    internal val addressHelpIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_help),
            contentDescription = "如何查找本机蓝牙地址",
        )
    }

    /** 投屏图标 */
    internal val castIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_cast),
            contentDescription = null,
        )
    }

    /** 按钮：打开设置 */
    internal val openSettingsText: @Composable RowScope.() -> Unit = {
        Text(text = "打开设置")
    }

    /** 按钮：取消 */
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /** 帮助标题 */
    internal val addressHelpTitle: @Composable () -> Unit = {
        Text(text = "如何查找本机蓝牙地址")
    }

    /** 帮助说明文字 */
    internal val addressHelpText: @Composable () -> Unit = {
        Text(text = "在 系统设置 > 关于手机 里查找本机蓝牙地址，因机型而异。\n\n小米 HyperOS：我的设备 > 全部参数与信息 > 状态信息 > 蓝牙地址 \n\n在 CarWith 发起模式下，部分车机需要该内容才能发起连接。")
    }

    /** 预览：投屏就绪 */
    internal val readyPreview: @Composable () -> Unit = {
        ProjectionReadyPreviewContent()
    }

    /** 预览：接收中 */
    internal val receivingPreview: @Composable () -> Unit = {
        ConnectContent(
            state = CaptureStatus(
                phase = CapturePhase.RECEIVING,
                receiverConnection = ReceiverConnection.CONNECTED,
                receiverStatus = "正在投屏"
            )
        )
    }

    /** 预览：等待中 */
    internal val waitingForFramesPreview: @Composable () -> Unit = {
        ConnectContent(
            state = CaptureStatus(phase = CapturePhase.WAITING_FOR_FRAMES)
        )
    }

    /** 预览：失败 */
    internal val failedPreview: @Composable () -> Unit = {
        ConnectContent(
            state = CaptureStatus(
                phase = CapturePhase.FAILED,
                error = "等待 CarPlay 接收端超时"
            )
        )
    }

    /** 预览：默认状态 */
    internal val unsupportedPreview: @Composable () -> Unit = {
        ConnectContent(
            state = CaptureStatus(),
            false
        )
    }

    /** CarWith 模式下无需选择 */
    internal val carWithModeNote: @Composable () -> Unit = {
        Text(text = "CarWith 发起模式下无需选择")
    }

    /** 车载蓝牙 */
    internal val carBluetoothLabel: @Composable () -> Unit = {
        Text(text = "车载蓝牙")
    }

    /** 选择已配对设备 */
    internal val pairedDevicePlaceholder: @Composable () -> Unit = {
        Text(text = "选择已配对设备")
    }

    /** 蓝牙驾驶图标 */
    internal val bluetoothDriveIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_bluetooth_drive),
            contentDescription = null,
        )
    }

    /** 选择框对勾 */
    internal val selectedCheckIcon: @Composable () -> Unit = {
        SelectionCheck()
    }

}
