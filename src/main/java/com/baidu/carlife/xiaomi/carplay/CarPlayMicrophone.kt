/*
 * Negotiates a speech-recognition microphone uplink with a CarPlay receiver and relays the decoded
 * PCM it sends back. open checks the receiver's advertised audio formats, opens a UDP socket and
 * sends an RTSP SETUP carrying a binary plist with a random stream ID and the local port. It
 * builds an instance only when the reply lists a matching PCM stream. start then runs a daemon
 * thread that reads datagrams from the receiver's address, decodes them, publishes a peak level at
 * most every 100 ms and hands each buffer to a one-thread delivery pool. The companion's
 * activeStream holds the current instance: start sets it, and close clears it only while it still
 * points here.
 */
package com.baidu.carlife.xiaomi.carplay

import android.os.SystemClock
import com.baidu.carlife.service.CarlifeConnectService
import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog
import com.dd.plist.BinaryPropertyListWriter
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSString
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ProtocolException
import java.security.SecureRandom
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CarPlayMicrophone private constructor(
    private val socket: DatagramSocket,
    private val host: InetAddress,
    key: ByteArray
) : Closeable {
    /**
     * The port is the socket's local port, the same value sent as dataPort in the SETUP request.
     */
    val format = CarPlayAudioInfo(
        codec = "PCM 16 位",
        sampleRate = 16_000,
        channels = 1,
        bufferMs = BUFFER_MS,
        port = socket.localPort
    )

    private val decoder = MicrophoneRtpDecoder(key)
    private val sample = MutableStateFlow<MicrophoneSample?>(null)
    val samples: StateFlow<MicrophoneSample?> = sample.asStateFlow()
    /**
     * Only gates the one-time delivery log; it is written only from the delivery pool's thread.
     */
    private var delivered = false

    fun start() {
        // Registered before the thread starts so that forward's activeStream check passes;
        // starting another instance later makes this one's pending deliveries drop.
        activeStream.value = this
        val thread = Thread({
            val packet = DatagramPacket(ByteArray(4_096), 4_096)
            var peak = 0
            var nextSample = 0L
            var received = false
            try {
                while (!socket.isClosed) {
                    // receive shrinks packet.length to the last datagram's size, so it is reset
                    // each time; otherwise one short datagram would cap every later read.
                    packet.length = packet.data.size
                    socket.receive(packet)
                    // Datagrams from any other address are ignored, and packets that decode
                    // returns null for are skipped.
                    if (packet.address != host) continue
                    val audio = decoder.decode(packet.data, packet.length) ?: continue
                    if (!received) {
                        ProjectionLog.event("车机麦克风 · 收到并解密 PCM")
                        received = true
                    }
                    // Peak amplitude of little-endian 16-bit samples
                    for (index in 0 until audio.size step 2) {
                        // The high byte keeps its sign through toInt and the low byte is masked,
                        // e.g. bytes 0x00, 0x80 give -32768, whose abs 32768 reports a level of
                        // 1.0.
                        val value = (audio[index + 1].toInt() shl 8) or (audio[index].toInt() and 0xff)
                        peak = max(peak, abs(value))
                    }
                    val now = SystemClock.elapsedRealtime()
                    // Peak accumulates across packets until BUFFER_MS has passed since the last
                    // publish; nextSample starts at 0, so the first decoded packet publishes at
                    // once.
                    if (now >= nextSample) {
                        sample.value = MicrophoneSample(peak / 32768f, now)
                        peak = 0
                        nextSample = now + BUFFER_MS
                    }
                    forward(audio)
                }
            } catch (exception: IOException) {
                // close() shuts the socket, which makes receive throw; that expected case is not
                // logged as a failure.
                if (!socket.isClosed) {
                    ProjectionLog.failure("车机麦克风 · 接收失败", exception)
                }
            } finally {
                // Closing here also clears activeStream when the loop ends by error.
                close()
            }
        }, "CarPlay microphone")
        thread.isDaemon = true
        thread.start()
    }

    private fun forward(pcm: ByteArray) {
        // With no receiver registered the buffer is dropped.
        val receiver = CarlifeConnectService.microphoneReceiver() ?: return
        // The pool has one thread, a SynchronousQueue and DiscardPolicy, so a buffer arriving
        // while the previous one is still being delivered is discarded, not queued.
        delivery.execute {
            // Checked again when the task runs, since the stream may have closed or been replaced,
            // or the receiver changed, after submission.
            if (socket.isClosed ||
                activeStream.value != this ||
                CarlifeConnectService.microphoneReceiver() != receiver
            ) {
                return@execute
            }
            if (receiver(pcm)) {
                if (!delivered) {
                    delivered = true
                    ProjectionLog.event("车机麦克风 · 已向 CarWith 音频回调发送 PCM")
                }
            }
        }
    }

    override fun close() {
        socket.close()
        // compareAndSet keeps an older instance's close from clearing a newer active stream.
        activeStream.compareAndSet(this, null)
    }

    companion object {
        private const val AUDIO_TYPE = "speechRecognition"
        /**
         * Used both as the bit tested in the receiver's audioInputFormats mask and as the
         * audioFormat value sent in SETUP.
         */
        private const val PCM_16K_MONO = 16
        private const val BUFFER_MS = 100
        private val activeStream = MutableStateFlow<CarPlayMicrophone?>(null)
        val active: StateFlow<CarPlayMicrophone?> = activeStream.asStateFlow()
        /**
         * No core threads; the single thread exits after 15 s idle.
         */
        private val delivery = ThreadPoolExecutor(
            0,
            1,
            15L,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            ThreadFactory { runnable ->
                Thread(runnable, "CarWith microphone delivery").apply { isDaemon = true }
            },
            ThreadPoolExecutor.DiscardPolicy()
        )

        fun open(
            info: NSDictionary,
            control: RtspControl,
            keys: CarPlaySessionKeys,
            sockets: CarPlaySockets,
            host: InetAddress
        ): CarPlayMicrophone? {
            // True when any advertised format is PCM, has audioType speechRecognition ignoring
            // case, and has the 16 bit set; a missing audioFormats array gives false.
            val supportsSpeech = (info["audioFormats"] as? NSArray)?.array
                ?.filterIsInstance<NSDictionary>()
                .orEmpty()
                .any { audioFormat ->
                    (audioFormat["type"] as? NSNumber)?.intValue() == CarPlayMediaAudio.PCM_TYPE &&
                        (audioFormat["audioType"] as? NSString)?.content.equals(AUDIO_TYPE, ignoreCase = true) &&
                        ((((audioFormat["audioInputFormats"] as? NSNumber)?.intValue() ?: 0) and PCM_16K_MONO) != 0)
                }
            if (!supportsSpeech) {
                ProjectionLog.event("车机麦克风 · 接收端未声明 16 kHz 单声道语音输入")
                return null
            }

            val socket = try {
                sockets.openDatagram()
            } catch (exception: IOException) {
                ProjectionLog.failure("车机麦克风 · 无法打开 UDP 端口", exception)
                return null
            }
            // ushr 1 clears the sign bit and coerceAtLeast rules out zero, so the ID is always a
            // positive long.
            val streamId = (SecureRandom().nextLong() ushr 1).coerceAtLeast(1L)
            return try {
                val setupData = NSDictionary().apply {
                    put("type", CarPlayMediaAudio.PCM_TYPE)
                    put("audioType", AUDIO_TYPE)
                    put("audioFormat", PCM_16K_MONO)
                    put("audioLatencyMs", BUFFER_MS)
                    put("streamConnectionID", streamId)
                    put("dataPort", socket.localPort)
                    put("input", true)
                }
                val setup = NSDictionary().apply {
                    put("streams", NSArray(setupData))
                }
                val response = control.request(
                    method = "SETUP",
                    target = "/",
                    headers = mapOf("Content-Type" to "application/x-apple-binary-plist"),
                    body = BinaryPropertyListWriter.writeToArray(setup)
                )
                if (response.status !in 200..299) {
                    throw ProtocolException("Microphone SETUP returned ${response.status}")
                }
                // A PCM entry without streamConnectionID is accepted; one with a different ID is
                // not.
                val accepted = (CarPlayPlist.readDictionary(response.body)["streams"] as? NSArray)?.array
                    ?.filterIsInstance<NSDictionary>()
                    .orEmpty()
                    .any { stream ->
                        (stream["type"] as? NSNumber)?.intValue() == CarPlayMediaAudio.PCM_TYPE &&
                            ((stream["streamConnectionID"] as? NSNumber)?.longValue()?.let { it == streamId } ?: true)
                    }
                if (!accepted) throw ProtocolException("Receiver did not return the microphone stream")
                ProjectionLog.event("车机麦克风 · 已协商语音上行，等待 PCM")
                CarPlayMicrophone(socket, host, keys.microphone(streamId))
            } catch (exception: Exception) {
                socket.close()
                ProjectionLog.failure("车机麦克风 · 语音流协商失败", exception)
                null
            }
        }
    }
}
