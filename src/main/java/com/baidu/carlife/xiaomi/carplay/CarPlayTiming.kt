/*
 * Answers timing requests from one peer on a UDP socket, using a daemon thread started as soon as
 * the object is built. Each valid 32-byte request gets a 32-byte reply carrying the request's
 * timestamp, the receive time and the send time, all as 64-bit NTP values from now(). Closing the
 * socket ends the loop.
 */
package com.baidu.carlife.xiaomi.carplay

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

class CarPlayTiming(
    private val peer: InetAddress,
    private val socket: DatagramSocket
) : Closeable {
    val port: Int get() = socket.localPort

    init {
        val thread = Thread(::reply, "CarPlay timing")
        thread.isDaemon = true
        thread.start()
    }

    private fun reply() {
        val datagram = DatagramPacket(ByteArray(33), 33)
        var firstResponse = true
        try {
            while (!socket.isClosed) {
                // receive shrinks length to the last datagram's size, so it is reset to the full
                // 33 bytes before each call.
                datagram.length = datagram.data.size
                socket.receive(datagram)
                val receivedAt = now()
                val packet = datagram.data
                // The buffer is one byte larger than a valid request, so any longer datagram shows
                // length 33 and is skipped.
                if (
                    datagram.address != peer ||
                    datagram.length != 32 ||
                    packet[0].toInt() and 0xc0 != 0x80 ||
                    packet[1] != 0xd2.toByte() ||
                    packet[2].toInt() != 0 ||
                    packet[3].toInt() != 7
                ) {
                    continue
                }
                // The requester's own timestamp at offset 24 is echoed back unchanged.
                val reference = ByteBuffer.wrap(packet).getLong(24)
                val response = ByteBuffer.allocate(32)
                    .put(0x80.toByte())
                    .put(0xd3.toByte())
                    .putShort(7)
                    .putInt(0)
                    .putLong(reference)
                    .putLong(receivedAt)
                    .putLong(now())
                    .array()
                socket.send(DatagramPacket(response, response.size, datagram.address, datagram.port))
                if (firstResponse) {
                    firstResponse = false
                    Log.i("CarNatIap2", "已回应接收端媒体时钟同步")
                }
            }
        } catch (failure: IOException) {
            // Closing the socket makes receive throw; that expected case is not logged.
            if (!socket.isClosed) {
                Log.w("CarNatIap2", "媒体时钟连接结束", failure)
            }
        }
    }

    override fun close() {
        socket.close()
    }

    companion object {
        private const val ntpEpochSeconds = 2_208_988_800L
        /**
         * Wall clock minus nanoTime, fixed once, so now() follows the monotonic clock from a
         * wall-clock starting point.
         */
        private val epochOffset =
            System.currentTimeMillis() * 1_000_000L - System.nanoTime()

        // Current wall-clock time as a 64-bit NTP timestamp (32.32 fixed point)
        fun now(): Long {
            val epochNanos = System.nanoTime() + epochOffset
            val seconds = epochNanos / 1_000_000_000L + ntpEpochSeconds
            // The sub-second part is scaled to 2^32: 500,000,000 ns gives 0x80000000. The shifted
            // remainder stays below 2^62, so it fits in a Long.
            val fraction = ((epochNanos % 1_000_000_000L) shl 32) / 1_000_000_000L
            return seconds shl 32 or fraction
        }
    }
}
