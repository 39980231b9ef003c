/*
 * Asks Android for a local-only connection to the receiver's hotspot and lets a caller block until
 * it is available. The intended order is start, then awaitNetwork, with close releasing the wait
 * and unregistering the request from any thread. One latch is released by whichever comes first:
 * availability, unavailability, loss or close. After that, awaitNetwork reports whatever network
 * is stored at the time.
 */
package com.baidu.carlife.xiaomi.carplay

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.SystemClock

import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ReceiverWifiRequest(
    private val connectivity: ConnectivityManager,
    private val onLost: () -> Unit
) : Closeable {
    /**
     * Set and cleared on the callback thread and read by awaitNetwork, hence volatile.
     */
    @Volatile private var network: Network? = null
    /**
     * Single-use: later countDown calls have no effect, so a second wait returns immediately.
     */
    private val ready = CountDownLatch(1)
    private var registered = false
    @Volatile private var closed = false
    @Volatile private var requestStarted = 0L

    private fun elapsedMs(): Long {
        return SystemClock.elapsedRealtime() - requestStarted
    }

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            this@ReceiverWifiRequest.network = network
            ProjectionLog.event("Wi-Fi · Android onAvailable · 用时=${elapsedMs()}ms")
            ready.countDown()
        }

        override fun onUnavailable() {
            ProjectionLog.event("Wi-Fi · Android onUnavailable · 用时=${elapsedMs()}ms · 系统未提供拒绝或关联失败的具体原因")
            ready.countDown()
        }

        // Clears the stored network and releases any waiter before notifying the owner, so a
        // waiter sees the loss as a failure.
        override fun onLost(network: Network) {
            this@ReceiverWifiRequest.network = null
            ProjectionLog.event("Wi-Fi · Android onLost · 用时=${elapsedMs()}ms")
            ready.countDown()
            onLost()
        }
    }

    @Synchronized
    fun start(wifi: ReceiverWifi) {
        if (closed) throw IOException("车机 Wi-Fi 连接已停止")
        val specifier = try {
            WifiNetworkSpecifier.Builder()
                .setSsid(wifi.ssid)
                .apply {
                    // Security 0 connects to an open network, 2 and 3 use WPA2, and 4 uses WPA3;
                    // any other value fails before a request is made.
                    when (wifi.security) {
                        0 -> Unit
                        2, 3 -> setWpa2Passphrase(wifi.passphrase)
                        4 -> setWpa3Passphrase(wifi.passphrase)
                        else -> throw IOException("车机热点使用了 Android 无法自动连接的加密方式")
                    }
                }
                .build()
        } catch (error: IllegalArgumentException) {
            // The builder rejects malformed values such as a bad SSID or passphrase by throwing
            // IllegalArgumentException, which is surfaced as an I/O failure.
            throw IOException("车机提供的 Wi-Fi 配置无效")
        }
        // Dropping the internet capability lets a hotspot with no internet access satisfy the
        // request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        try {
            requestStarted = SystemClock.elapsedRealtime()
            ProjectionLog.event("Wi-Fi · 请求车机热点 · 加密类型=${wifi.security} · 信道=${wifi.channel ?: "未知"} · 超时=${CONNECTION_TIMEOUT_MS}ms")
            // If no matching network appears within the timeout, Android calls onUnavailable,
            // which releases the waiter with no network.
            connectivity.requestNetwork(request, callback, CONNECTION_TIMEOUT_MS)
            // Set only after requestNetwork succeeds, so close never unregisters a callback that
            // was not registered.
            registered = true
        } catch (error: SecurityException) {
            throw IOException("缺少连接车机 Wi-Fi 所需的权限")
        }
    }

    fun awaitNetwork(): Network {
        // Waits one second longer than the 45 s request timeout so onUnavailable normally arrives
        // first. A timeout here is only logged, and the null check below reports the failure.
        if (!ready.await(WAIT_TIMEOUT_S, TimeUnit.SECONDS)) {
            ProjectionLog.event("Wi-Fi · ${WAIT_TIMEOUT_S * 1000}ms 内未收到 Android 网络回调")
        }
        if (closed) throw IOException("车机 Wi-Fi 连接已停止")
        return network
            ?: throw IOException("未能连接车机 Wi-Fi，请确认 Wi-Fi 已打开并接受系统连接请求")
    }

    @Synchronized
    override fun close() {
        // Setting closed before releasing the latch makes a released awaitNetwork throw the
        // stopped error instead of returning a network.
        closed = true
        ready.countDown()
        if (registered) {
            registered = false
            connectivity.unregisterNetworkCallback(callback)
        }
    }

    private companion object {
        const val CONNECTION_TIMEOUT_MS = 45_000
        const val WAIT_TIMEOUT_S = 46L
    }
}
