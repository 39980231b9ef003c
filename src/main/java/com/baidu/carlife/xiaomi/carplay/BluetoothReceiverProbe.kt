/*
 * Accepts a paired head unit's Bluetooth RFCOMM connection, reads its network endpoint and
 * optional Wi-Fi settings through Iap2LinkProbe, optionally joins that Wi-Fi, and then hands the
 * endpoint to CarPlayReceiverProbe.verify. run loops over attempts, and runAttempt performs each
 * one. Each attempt stores its server socket, peer socket, CarPlaySockets and Wi-Fi request in
 * fields under the object's lock, so close from another thread can tear them down while accept or
 * verify is blocked. closeAttempt clears them after every attempt, and close sets closed first so
 * no later attempt or Wi-Fi request can start.
 */
package com.baidu.carlife.xiaomi.carplay

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import com.baidu.carlife.service.CarlifeConnectService
import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog
import java.io.Closeable
import java.io.IOException
import java.util.UUID

/**
 * 通过蓝牙 RFCOMM 接受车机连接，经 iAP2 获取网络端点后建立 CarPlay 投屏会话。
 */
class BluetoothReceiverProbe(
    private val connectivity: ConnectivityManager,
) : Closeable {
    /**
     * Listening socket of the current attempt. It is set under the lock and cleared once a
     * connection is accepted, so close can unblock a pending accept.
     */
    private var server: BluetoothServerSocket? = null
    private var peer: BluetoothSocket? = null
    private var sockets: CarPlaySockets? = null
    /**
     * Wi-Fi request of the current attempt, registered by requestWifi and closed by closeAttempt.
     */
    private var wifiRequest: Closeable? = null
    /**
     * Volatile so run's loop sees a close made on another thread; it is also rechecked inside the
     * synchronized blocks.
     */
    @Volatile private var closed: Boolean = false

    private companion object {
        val SERVICE_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe")
    }

    /**
     * 循环尝试建立连接；投屏仍在进行时，连接断开后会在宽限期内等待接收端重新连接。
     */
    fun run(
        adapter: BluetoothAdapter,
        receiverName: String,
        pin: String,
        deviceId: String,
        onStreamStarted: () -> Unit,
        receiverAddress: String = "",
        onResolution: (CarPlayResolution) -> Unit = {},
        onDiagnostics: (ReceiverDiagnostics) -> Unit = {},
        readResolutionOnly: Boolean = false,
        preferences: ProjectionPreferences = ProjectionPreferences(),
        retryAfterDisconnect: Boolean = true,
        onReconnecting: () -> Unit = {},
        onStage: (String) -> Unit,
    ) {
        try {
            // Zero means no reconnect grace window is open, so the attempt gets the full 30 s
            // accept window.
            var reconnectDeadline = 0L
            var attempt = 0
            while (!closed) {
                var delivered = false
                val attemptStart = SystemClock.elapsedRealtime()
                attempt++
                val kind = if (readResolutionOnly) "预连接" else "正式连接"
                fun finishAttempt() {
                    ProjectionLog.event(
                        "CarPlay $kind · 尝试 $attempt 结束 · 用时=${SystemClock.elapsedRealtime() - attemptStart}ms · 首帧=$delivered · 主动关闭=$closed",
                    )
                }
                ProjectionLog.event("CarPlay $kind · 尝试 $attempt")
                // Once a window is open, the remaining time is clamped to 1..30000 ms. For
                // example, 12 s left gives 12000, 50 s left gives 30000, and an expired deadline
                // gives 1.
                val timeout =
                    if (reconnectDeadline == 0L) {
                        30_000
                    } else {
                        (reconnectDeadline - SystemClock.elapsedRealtime())
                            .coerceIn(1L, 30_000L)
                            .toInt()
                    }
                try {
                    runAttempt(
                        adapter,
                        receiverName,
                        pin,
                        deviceId,
                        timeout,
                        receiverAddress,
                        {
                            delivered = true
                            onStreamStarted()
                        },
                        onResolution,
                        onDiagnostics,
                        readResolutionOnly,
                        preferences,
                        onStage,
                    )
                } catch (t: IOException) {
                    // After close, sockets are shut deliberately and the resulting IOException is
                    // expected, so run returns quietly; the outer finally still runs close.
                    if (closed) {
                        return
                    }
                    ProjectionLog.failure("CarPlay $kind · 尝试 $attempt · 首帧=$delivered", t)
                    // While reconnectDeadline is still 0, the clock check is always true, so a
                    // failure before any first frame is rethrown. Only after an earlier delivery
                    // can a frameless failure be retried within the window.
                    if (
                        !retryAfterDisconnect ||
                        !captureReady() ||
                        (!delivered && SystemClock.elapsedRealtime() >= reconnectDeadline)
                    ) {
                        throw t
                    }
                    onStage("投屏连接已断开 · 等待接收端重新连接")
                } finally {
                    closeAttempt()
                    finishAttempt()
                    onDiagnostics(ReceiverDiagnostics())
                }
                // A normal return from runAttempt also reaches here and loops again unless retries
                // are off, this is the pre-connection, or capture is not ready.
                if (
                    !retryAfterDisconnect ||
                    readResolutionOnly ||
                    !captureReady()
                ) {
                    break
                }
                // 首帧送达后，给接收端留出重新连接的时间
                if (delivered) {
                    // The 90 s window restarts from the end of each attempt that delivered a first
                    // frame.
                    reconnectDeadline =
                        SystemClock.elapsedRealtime() +
                        90_000L
                }
                // With no delivery ever, the deadline is still 0 and the loop ends after one
                // attempt.
                if (SystemClock.elapsedRealtime() >= reconnectDeadline) break
                if (delivered) onReconnecting()
            }
        } finally {
            close()
        }
    }

    /**
     * Runs one accept, handshake and session; every failure, including a rejected device, surfaces
     * as IOException for run.
     */
    private fun runAttempt(
        adapter: BluetoothAdapter,
        receiverName: String,
        pin: String,
        deviceId: String,
        acceptTimeout: Int,
        receiverAddress: String,
        onStreamStarted: () -> Unit,
        onResolution: (CarPlayResolution) -> Unit,
        onDiagnostics: (ReceiverDiagnostics) -> Unit,
        readResolutionOnly: Boolean,
        preferences: ProjectionPreferences,
        onStage: (String) -> Unit,
    ) {
        // A fresh socket set per attempt, published to the sockets field so closeAttempt can close
        // it.
        val currentSockets = CarPlaySockets()
        val listener =
            synchronized(this) {
                if (closed) throw IOException("蓝牙连接已停止")
                sockets = currentSockets
                adapter.listenUsingRfcommWithServiceRecord("CarPlay", SERVICE_UUID).also {
                    server = it
                }
            }
        onStage(
            if (receiverName.isBlank()) {
                "正在等待已配对车机连接"
            } else {
                "正在等待配对设备 $receiverName 连接"
            },
        )
        ProjectionLog.event("蓝牙 RFCOMM · 监听窗口=${acceptTimeout}ms")
        val acceptStart = SystemClock.elapsedRealtime()
        // Blocks up to acceptTimeout ms and throws IOException on timeout or when close shuts the
        // listener.
        val socket = listener.accept(acceptTimeout)
        ProjectionLog.event(
            "蓝牙 RFCOMM · 已接受连接 · 用时=${SystemClock.elapsedRealtime() - acceptStart}ms",
        )
        // close may land after accept returns but before peer is set, so the socket must be closed
        // here.
        synchronized(this) {
            if (closed) {
                socket.close()
                throw IOException("蓝牙连接已停止")
            }
            peer = socket
            // Only one connection is taken per attempt, so the listener is released at once.
            runCatching { listener.close() }
            server = null
        }
        val device = socket.remoteDevice
        // A given address takes priority and is compared case-insensitively. Otherwise the name is
        // compared, and an empty name accepts any device.
        val selectedDevice =
            if (receiverAddress.isNotEmpty()) {
                device.address.equals(receiverAddress, ignoreCase = true)
            } else {
                receiverName.isEmpty() || device.name.equals(receiverName, ignoreCase = true)
            }
        val bondState = device.bondState
        // Unbonded or non-matching devices fall to the else branch, which ends the attempt with an
        // IOException.
        if (bondState == BluetoothDevice.BOND_BONDED && selectedDevice) {
            onStage("蓝牙 RFCOMM 已连接")
            val resolvedName = receiverName.ifBlank { device.name ?: "CarPlay 接收端" }
            var diagnostics =
                ReceiverDiagnostics(
                    receiverName = resolvedName,
                    receiverAddress = device.address,
                    phoneAddress = deviceId,
                )
            onDiagnostics(diagnostics)
            val input = socket.inputStream
            val output = socket.outputStream
            var requestedWifi: ReceiverWifiRequest? = null

            // The identity check skips republishing when the iAP2 callback and endpoint.wifi hand
            // over the same instance.
            fun publishWifi(wifi: ReceiverWifi) {
                if (diagnostics.wifi === wifi) return
                diagnostics = diagnostics.copy(wifi = wifi)
                onDiagnostics(diagnostics)
            }

            val endpoint =
                Iap2LinkProbe.run(
                    input,
                    output,
                    { wifi ->
                        publishWifi(wifi)
                        // The Wi-Fi join starts as soon as settings arrive mid-handshake.
                        // requestWifi returns an existing request unchanged, so only the first
                        // call starts one.
                        requestedWifi = requestWifi(pin, requestedWifi, onStage, currentSockets, wifi)
                    },
                    onStage,
                )
            endpoint.wifi?.let(::publishWifi)
            // Classification: a colon means IPv6, only digits and dots means IPv4, and anything
            // else counts as a hostname.
            ProjectionLog.event(
                "iAP2 · 网络端点类型=${
                    when {
                        ':' in endpoint.host -> "IPv6"
                        endpoint.host.all { it.isDigit() || it == '.' } -> "IPv4"
                        else -> "主机名"
                    }
                } · 提供热点配置=${endpoint.wifi != null}",
            )
            diagnostics = diagnostics.copy(host = endpoint.host, port = endpoint.port)
            onDiagnostics(diagnostics)
            // With an empty pin, both Wi-Fi and verify are skipped and the attempt returns
            // normally.
            if (pin.isNotEmpty()) {
                endpoint.wifi?.let { requestedWifi = requestWifi(pin, requestedWifi, onStage, currentSockets, it) }
                // awaitNetwork blocks until the requested network is available. Binding
                // currentSockets to it routes the session's connections over the head unit's
                // Wi-Fi.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestedWifi?.let { receiverWifi ->
                        val network = receiverWifi.awaitNetwork()
                        val props = connectivity.getLinkProperties(network)
                        currentSockets.useNetwork(network, interfaceName = props?.interfaceName)
                        diagnostics =
                            diagnostics.copy(
                                wifiInterface = props?.interfaceName,
                                phoneIps =
                                    props
                                        ?.linkAddresses
                                        ?.mapNotNull { it.address.hostAddress }
                                        .orEmpty(),
                            )
                        onDiagnostics(diagnostics)
                        ProjectionLog.event("Wi-Fi · 已绑定车机网络 · 可用本机 IP 数=${diagnostics.phoneIps.size}")
                        onStage("已连接车机 Wi-Fi")
                    }
                }
                // The string returned by verify is shown as the final stage.
                onStage(
                    CarPlayReceiverProbe.verify(
                        endpoint.host,
                        endpoint.port,
                        pin,
                        endpoint.certificate,
                        deviceId,
                        currentSockets,
                        onStreamStarted,
                        {
                                resolution ->
                            diagnostics = diagnostics.copy(resolution = resolution)
                            onDiagnostics(diagnostics)
                            onResolution(resolution)
                        },
                        readResolutionOnly,
                        preferences,
                        { secondary, info ->
                            diagnostics =
                                if (secondary) {
                                    diagnostics.copy(navigationAudio = info)
                                } else {
                                    diagnostics.copy(mediaAudio = info)
                                }
                            onDiagnostics(diagnostics)
                        },
                        onStage,
                    ),
                )
            }
        } else {
            ProjectionLog.event("蓝牙 RFCOMM · 忽略连接 · bondState=$bondState · 匹配所选设备=$selectedDevice")
            throw IOException("忽略了来自其他蓝牙设备的连接")
        }
    }

    private fun requestWifi(
        pin: String,
        current: ReceiverWifiRequest?,
        onStage: (String) -> Unit,
        currentSockets: CarPlaySockets,
        wifi: ReceiverWifi,
    ): ReceiverWifiRequest? {
        // The current request is returned unchanged when pin is empty, the API level is below Q,
        // or a request already exists.
        if (pin.isEmpty()) return current
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || current != null) return current
        onStage("正在连接车机 Wi-Fi · 如有系统提示，请确认")
        // The attempt's currentSockets::close is handed to the request as its close action.
        return ReceiverWifiRequest(connectivity, currentSockets::close).also { request ->
            synchronized(this) {
                if (closed) throw IOException("CarPlay 会话已停止")
                request.start(wifi)
                wifiRequest = request
            }
        }
    }

    /**
     * Retrying is allowed only while the connect service has a display id and is active.
     */
    private fun captureReady(): Boolean =
        CarlifeConnectService.state.value.displayId != null && CarlifeConnectService.state.value.active

    /**
     * The teardown order is sockets, Wi-Fi request, peer and server. The last three closes are
     * wrapped in runCatching so one failure does not skip the rest.
     */
    @Synchronized
    private fun closeAttempt() {
        sockets?.close()
        sockets = null
        runCatching { wifiRequest?.close() }
        wifiRequest = null
        runCatching { peer?.close() }
        peer = null
        runCatching { server?.close() }
        server = null
    }

    /**
     * Shares the lock with runAttempt's synchronized blocks. Setting closed before teardown makes
     * those blocks refuse to publish new resources.
     */
    @Synchronized
    override fun close() {
        closed = true
        closeAttempt()
    }
}
