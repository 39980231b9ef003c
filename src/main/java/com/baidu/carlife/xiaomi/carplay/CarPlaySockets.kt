/*
 * Records every socket it opens for a session, so one close() shuts them all, and routes
 * connections and name lookups through a chosen Android Network. Sockets opened before useNetwork
 * stay on default routing. After close, open, openDatagram and useNetwork throw IOException, but
 * resolve does not check this.
 */
package com.baidu.carlife.xiaomi.carplay

import android.net.Network
import java.io.Closeable
import java.io.IOException
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket

class CarPlaySockets : Closeable {
    /**
     * Null means default routing and system name lookup.
     */
    private var network: Network? = null
    private var wifiInterface: String? = null
    private val sockets = mutableListOf<Socket>()
    private val datagrams = mutableListOf<DatagramSocket>()
    private var closed = false

    @Synchronized
    fun useNetwork(network: Network, interfaceName: String?) {
        if (closed) throw IOException("CarPlay 会话已停止")
        this.network = network
        wifiInterface = interfaceName
    }

    fun resolve(host: String): InetAddress {
        // Strips any "%scope" suffix before the network lookup, so "fe80::1%wlan0" becomes
        // "fe80::1". Without a network, the full host goes to InetAddress.getByName.
        val address = network?.getByName(host.substringBefore('%'))
            ?: return InetAddress.getByName(host)
        // Link-local IPv6 addresses need the Wi-Fi interface as their scope.
        if (address is Inet6Address && address.isLinkLocalAddress) {
            val selected = wifiInterface ?: throw IOException("无法确定车机 Wi-Fi 的 IPv6 接口")
            val wifi = NetworkInterface.getByName(selected)
                ?: throw IOException("无法确定车机 Wi-Fi 的 IPv6 接口")
            // Rebuilds the address with the Wi-Fi interface index as its scope id, so the connect
            // call knows which link to use.
            return address.address.let { Inet6Address.getByAddress(null, it, wifi.index) }
        }
        return address
    }

    @Synchronized
    fun openDatagram(): DatagramSocket {
        if (closed) throw IOException("CarPlay 会话已停止")
        return DatagramSocket(null).also { socket ->
            try {
                // Takes an ephemeral port on the wildcard address. If a step fails, the socket is
                // closed and not tracked.
                socket.bind(InetSocketAddress(0))
                network?.bindSocket(socket)
                datagrams += socket
            } catch (error: Exception) {
                socket.close()
                throw error
            }
        }
    }

    @Synchronized
    fun open(): Socket {
        if (closed) throw IOException("CarPlay 会话已停止")
        // Returns an unconnected socket that the caller connects.
        return (network?.socketFactory?.createSocket() ?: Socket()).also { sockets += it }
    }

    @Synchronized
    override fun close() {
        closed = true
        // runCatching keeps one failing close from skipping the rest.
        sockets.forEach { socket -> runCatching(socket::close) }
        sockets.clear()
        datagrams.forEach(DatagramSocket::close)
        datagrams.clear()
    }
}
