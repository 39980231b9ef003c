/*
 * Connects to a receiver over TCP and runs staged checks on one RTSP control channel: GET /info,
 * PIN pairing, then, when a certificate is given, an MFi-SAP signature check, and finally either a
 * resolution read or a full screen session. Each stage is announced through onStage before it
 * runs. The optional arguments decide where the run stops, and it returns a summary string. The
 * socket comes from the shared sockets holder and is closed by use on return or failure.
 */
package com.baidu.carlife.xiaomi.carplay

import java.net.InetSocketAddress
import java.net.ProtocolException
import java.security.cert.X509Certificate

object CarPlayReceiverProbe {
    fun verify(
        host: String,
        port: Int,
        pin: String,
        bluetoothCertificate: X509Certificate? = null,
        deviceId: String = "",
        sockets: CarPlaySockets = CarPlaySockets(),
        onStreamStarted: () -> Unit = {},
        onResolution: (CarPlayResolution) -> Unit = {},
        readResolutionOnly: Boolean = false,
        preferences: ProjectionPreferences = ProjectionPreferences(),
        onAudio: (Boolean, CarPlayAudioInfo?) -> Unit = { _, _ -> },
        onStage: (String) -> Unit,
    ): String = sockets.open().use { socket ->
        onStage("正在连接接收端")
        val address = sockets.resolve(host)
        // Checked after resolution, so a hostname that maps to a wildcard, loopback or multicast
        // address is rejected as well.
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isMulticastAddress) {
            throw ProtocolException("CarPlay endpoint is not a remote unicast address")
        }
        // Waits 5000 ms for the connection, then gives each later read 8000 ms before it throws
        // SocketTimeoutException.
        socket.connect(InetSocketAddress(address, port), 5000)
        socket.soTimeout = 8000
        RtspControl(socket.getInputStream(), socket.getOutputStream(), socket).use { control ->
            onStage("正在读取接收端信息")
            val receiverInfo = control.request("GET", "/info", mapOf("User-Agent" to "AirPlay/540.31"))
            // Any status outside 2xx aborts before pairing starts.
            if (receiverInfo.status !in 200..299) {
                throw ProtocolException("接收端拒绝 /info（RTSP ${receiverInfo.status}）")
            }
            onStage("正在验证配对 PIN 和接收端身份")
            // The derived keys are used only by the screen probe.
            val sessionKeys = CarPlayPairing(control).pair(pin)
            // Without a certificate the run ends after pairing and reports the /info body size.
            if (bluetoothCertificate == null) return@use "接收端身份验证通过 · /info ${receiverInfo.body.size} 字节"
            onStage("正在验证加密网络会话的 MFi-SAP 签名")
            MfiSap.verify(control, bluetoothCertificate)
            // An empty deviceId stops the run after the signature check.
            if (deviceId.isEmpty()) return@use "加密网络会话和 MFi-SAP 签名验证通过"
            onStage("加密网络会话和 MFi-SAP 签名验证通过")
            // The resolution comes from the /info body fetched earlier, with no extra request.
            if (readResolutionOnly) {
                val display = CarPlayDisplay.fromReceiverInfo(
                    CarPlayPlist.readDictionary(receiverInfo.body),
                )
                onResolution(display.resolution)
                return@use "已读取车机主屏分辨率"
            }
            CarPlayScreenProbe.run(
                socket.inetAddress,
                control,
                receiverInfo.body,
                deviceId,
                sessionKeys,
                bluetoothCertificate,
                sockets,
                onStreamStarted,
                onResolution,
                preferences,
                onAudio,
                onStage,
            )
        }
    }
}
