/*
 * Negotiates a screen projection session with a receiver over an RTSP-style control channel, then
 * streams encoded video frames to it until the session ends. run parses the receiver info and
 * sends a session SETUP. It then connects the event channel, sets up the main screen stream, opens
 * optional media audio, alert audio and microphone, and sends RECORD. Finally it starts a
 * heartbeat thread and blocks in sendVideo. Nested use blocks tie each socket to this sequence, so
 * every resource closes in reverse order of opening when sendVideo returns or throws. Every
 * request carries a binary plist body, and any non-2xx status becomes a ProtocolException.
 */
package com.baidu.carlife.xiaomi.carplay

import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.baidu.carlife.service.CapturePhase
import com.baidu.carlife.service.CarlifeConnectService
import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog
import com.dd.plist.BinaryPropertyListWriter
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSString
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

internal object CarPlayScreenProbe {
    /**
     * Armed the first time the capture phase reads RECEIVING while no frame has been sent;
     * sendVideo fails once this many ms pass without a first frame.
     */
    private const val FIRST_KEY_FRAME_TIMEOUT_MS = 8_000L
    private const val MAIN_SCREEN = 110
    /**
     * Converted to nanoseconds by multiplying by 1_000_000 before it is compared with the
     * in-flight write start time.
     */
    private const val VIDEO_WRITE_TIMEOUT_MS = 5_000L
    /**
     * Every request body is serialized as a binary plist, so all requests share this one header.
     */
    private val plistHeaders = mapOf("Content-Type" to "application/x-apple-binary-plist")

    /**
     * Returns the status string from sendVideo, or the ready message if the service became
     * inactive right after RECORD. The timing resource is opened first and closed last. A deviceId
     * that is not a colon-separated six-byte hex address fails require with
     * IllegalArgumentException before any request is sent.
     */
    fun run(
        host: InetAddress,
        control: RtspControl,
        info: ByteArray,
        deviceId: String,
        keys: CarPlaySessionKeys,
        certificate: X509Certificate,
        sockets: CarPlaySockets,
        onStreamStarted: () -> Unit,
        onResolution: (CarPlayResolution) -> Unit,
        preferences: ProjectionPreferences,
        onAudio: (Boolean, CarPlayAudioInfo?) -> Unit,
        onStage: (String) -> Unit
    ): String = CarPlayTiming(host, sockets.openDatagram()).use { timing ->
        require(bluetoothAddress.matches(deviceId))
        val receiverInfo = parse(info)
        val display = CarPlayDisplay.fromReceiverInfo(receiverInfo)
        val resolution = display.resolution
        // The resolution is reported and logged before the session SETUP, so the caller has it
        // even if setup later fails.
        onResolution(resolution)
        ProjectionLog.event("车机主屏参数 · ${resolution.width}×${resolution.height}/${resolution.frameRate} fps")
        onStage("正在建立 CarPlay 会话")
        // The first SETUP advertises the local timing port and fresh session and correlation
        // UUIDs; the reply must carry an eventPort and may carry a keepAlivePort.
        val setup = NSDictionary().apply {
            put("timingPort", timing.port)
            put("keepAliveLowPower", true)
            put("deviceID", deviceId.uppercase(Locale.ROOT))
            put("name", "CarNat")
            put("model", Build.MODEL)
            put("osName", "Android")
            put("osVersion", Build.VERSION.RELEASE)
            put("sourceVersion", "540.31")
            put("sessionUUID", UUID.randomUUID().toString().uppercase(Locale.ROOT))
            put("sessionCorrelationUUID", UUID.randomUUID().toString().uppercase(Locale.ROOT))
        }
        val response = parse(request(control, "SETUP", "/setup", setup))
        val eventPort = port(response, "eventPort")
        // Unlike eventPort, a missing, non-integer or out-of-range keepAlivePort is not an error;
        // it becomes null, and the heartbeat then uses OPTIONS every 3 s without UDP keepalives.
        val keepAlivePort = (response.objectForKey("keepAlivePort") as? NSNumber)
            ?.takeIf { it.isInteger }
            ?.longValue()
            ?.takeIf { it in 1L..65535L }
            ?.toInt()
        // The event socket stays open for the whole session because every later step is nested
        // inside this block.
        connect(sockets, host, eventPort).use { eventTcp ->
            CarPlayTouchEvents(
                eventTcp,
                keys,
                control,
                resolution.width,
                resolution.height,
                certificate,
                sockets::close,
                onStage
            ).start()
            onStage("事件通道已连接，正在协商主屏视频")
            // ushr 1 clears the sign bit and coerceAtLeast(1) excludes zero, so the id is always
            // positive; for example, a random -1 becomes Long.MAX_VALUE.
            val streamId = (SecureRandom().nextLong() ushr 1).coerceAtLeast(1L)
            val mainStream = NSDictionary().apply {
                put("type", MAIN_SCREEN)
                put("streamConnectionID", streamId)
                put("uuid", display.uuid)
                put("latencyMs", 25)
            }
            // The second SETUP on "/" asks for the main screen stream alone; non-dictionary
            // entries and entries of other types in the reply are ignored.
            val data = request(control, "SETUP", "/", NSDictionary().apply {
                put("streams", NSArray(mainStream))
            })
            val stream = (parse(data).objectForKey("streams") as? NSArray)
                ?.array
                ?.filterIsInstance<NSDictionary>()
                ?.firstOrNull { (it.objectForKey("type") as? NSNumber)?.longValue() == MAIN_SCREEN.toLong() }
                ?: throw ProtocolException("接收端未返回主屏流")
            val videoPort = port(stream, "dataPort")
            // Both audio streams and the microphone are optional; a null from openAudio or a
            // disabled microphone preference passes through use as null and is skipped by the safe
            // calls below.
            connect(sockets, host, videoPort).use { videoTcp ->
                openAudio(receiverInfo, host, control, keys, sockets, preferences, onAudio, false).use { mediaAudio ->
                    openAudio(receiverInfo, host, control, keys, sockets, preferences, onAudio, true).use { navigationAudio ->
                        CarPlayMicrophone.takeIf { preferences.useCarMicrophone }?.open(receiverInfo, control, keys, sockets, host).use { microphone ->
                            request(control, "RECORD", "/", NSDictionary())
                            microphone?.start()
                            mediaAudio?.start()
                            navigationAudio?.start()
                            val ready = "主屏视频 TCP 已连接，RECORD 已确认 · TCP $videoPort"
                            // Returning here skips the heartbeat and video loop, while the
                            // enclosing use blocks still close every socket.
                            if (!CarlifeConnectService.state.value.active) return@use ready
                            onStage(ready)
                            val heartbeat = startHeartbeat(
                                control,
                                sockets,
                                videoTcp,
                                host,
                                keepAlivePort
                            )
                            // Interrupting in finally stops the heartbeat whether sendVideo
                            // returns or throws; the heartbeat also exits on its own once the
                            // video socket is closed.
                            try {
                                sendVideo(videoTcp, keys.dataStreamOutput(streamId), onStreamStarted, onStage)
                            } finally {
                                heartbeat.interrupt()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the receiver lists no audio formats, offers no usable format bit, or
     * answers without a matching stream. A failed SETUP is rethrown for media audio but only
     * logged for alert audio.
     */
    private fun openAudio(
        info: NSDictionary,
        host: InetAddress,
        control: RtspControl,
        keys: CarPlaySessionKeys,
        sockets: CarPlaySockets,
        preferences: ProjectionPreferences,
        onAudio: (Boolean, CarPlayAudioInfo?) -> Unit,
        navigation: Boolean
    ): CarPlayMediaAudio? {
        val stream = if (navigation) "alert" else "media"
        val formats = (info.objectForKey("audioFormats") as? NSArray)
            ?.array
            ?.filterIsInstance<NSDictionary>()
            ?: return null.also { ProjectionLog.event("车机未提供音频格式 · stream=$stream") }
        val streamFormats = formats.filter { (it.objectForKey("audioType") as? NSString)?.content == stream }
        // Yields the audioOutputFormats bitmask of the first entry with the given type, or 0 when
        // there is none, so a missing codec matches no bit below.
        fun outputs(type: Int): Int = (streamFormats
            .firstOrNull { (it.objectForKey("type") as? NSNumber)?.intValue() == type }
            ?.objectForKey("audioOutputFormats") as? NSNumber)?.intValue() ?: 0
        val aacOutputs = outputs(CarPlayMediaAudio.AAC_TYPE)
        val pcmOutputs = outputs(CarPlayMediaAudio.PCM_TYPE)
        // Within each codec the first set bit in this order wins; for example, an AAC mask of
        // 0xC00000 picks 0x800000 at 48 kHz.
        val aac = aacOutputs.let {
            when {
                it and 0x800000 != 0 -> 0x800000 to 48_000
                it and 0x400000 != 0 -> 0x400000 to 44_100
                else -> null
            }
        }
        // PCM checks 0x800 at 44.1 kHz before 0x8000 at 48 kHz, so a mask with both bits picks
        // 44.1 kHz.
        val pcm = pcmOutputs.let {
            when {
                it and 0x800 != 0 -> 0x800 to 44_100
                it and 0x8000 != 0 -> 0x8000 to 48_000
                else -> null
            }
        }
        // Alert audio only considers PCM bits, in its own order; media tries the preferred codec
        // first and falls back to the other, so a PCM preference with only AAC bits still yields
        // AAC.
        val selected = if (navigation) {
            pcmOutputs.let {
                when {
                    it and 0x4000 != 0 -> 0x4000 to 48_000
                    it and 0x400 != 0 -> 0x400 to 44_100
                    it and 0x10 != 0 -> 0x10 to 16_000
                    else -> null
                }
            }
        } else if (preferences.audioPreference == AudioPreference.PCM) pcm ?: aac else aac ?: pcm
        val format = selected ?: return null.also {
            ProjectionLog.event(
                "无可用音频格式 · stream=$stream AAC=0x${aacOutputs.toString(16)} " +
                    "PCM=0x${pcmOutputs.toString(16)}"
            )
        }
        // Formats from 0x400000 upwards are the AAC variants
        val useAac = format.first >= 0x400000
        // Defaults are 100 ms for alert audio, 350 ms for AAC media and 120 ms for PCM media,
        // unless the preferences supply a value.
        val latency = if (navigation) {
            preferences.navigationBufferMs ?: 100
        } else {
            preferences.mediaBufferMs ?: if (useAac) 350 else 120
        }
        val channels = if (navigation) 1 else 2
        // Same positive-id scheme as the video stream; this id is also passed to dataStreamOutput
        // for the audio key.
        val streamId = (SecureRandom().nextLong() ushr 1).coerceAtLeast(1L)
        // Matches the type values read by outputs(AAC_TYPE) and outputs(PCM_TYPE) above.
        val formatId = if (useAac) CarPlayMediaAudio.AAC_TYPE else CarPlayMediaAudio.PCM_TYPE
        val setup = NSDictionary().apply {
            put("type", formatId)
            put("audioType", stream)
            put("audioFormat", format.first)
            put("audioLatencyMs", latency)
            put("streamConnectionID", streamId)
        }
        // Only ProtocolException is caught, which covers a non-2xx reply from request; other
        // failures propagate to run for both streams.
        val response = try {
            parse(request(control, "SETUP", "/", NSDictionary().apply {
                put("streams", NSArray(setup))
            }))
        } catch (error: ProtocolException) {
            ProjectionLog.failure("音频 SETUP 失败 · stream=$stream format=${format.first}", error)
            if (!navigation) throw error
            Log.w("CarNatAudio", "Receiver did not negotiate navigation audio", error)
            return null
        }
        // A reply entry matches when its type equals formatId and its streamConnectionID is either
        // absent or equal to ours.
        val negotiatedStream = (response.objectForKey("streams") as? NSArray)
            ?.array
            ?.filterIsInstance<NSDictionary>()?.firstOrNull {
                (it.objectForKey("type") as? NSNumber)?.intValue() == formatId &&
                    (it.objectForKey("streamConnectionID") as? NSNumber).let { id ->
                        id == null || id.longValue() == streamId
                    }
            }
        if (negotiatedStream == null) {
            ProjectionLog.event(
                "车机 SETUP 未返回匹配音频流 · stream=$stream format=${format.first}"
            )
            return null
        }
        val dataPort = port(negotiatedStream, "dataPort")
        // Each audio stream gets its own datagram socket aimed at the receiver's dataPort; onAudio
        // is called only after construction succeeds.
        return CarPlayMediaAudio(
            sockets.openDatagram(), host, dataPort, keys.dataStreamOutput(streamId), format.second,
            useAac, if (navigation) 2 else 1, channels
        ).also {
            val codec = if (useAac) "AAC-LC" else "PCM"
            ProjectionLog.event(
                "音频协商成功 · $stream · $codec · ${format.second} Hz · " +
                    "$channels 声道 · $latency ms"
            )
            onAudio(
                navigation, CarPlayAudioInfo(
                    codec, format.second, channels, latency, dataPort
                )
            )
        }
    }

    /**
     * Returns a started daemon thread that polls the control channel until the video socket closes
     * or the thread is interrupted. With a keepalive port it posts /feedback every second and
     * sends a 4-byte random UDP datagram every 5 s. Without one it first waits 3 s, then sends
     * OPTIONS every 3 s.
     */
    internal fun startHeartbeat(
        control: RtspControl,
        sockets: CarPlaySockets,
        video: Socket,
        host: InetAddress,
        keepAlivePort: Int?
    ): Thread = Thread({
        try {
            // One 4-byte packet buffer is reused and refilled with random bytes before each send.
            val keepAlive = keepAlivePort?.let { DatagramPacket(ByteArray(4), 4, host, it) }
            val random = if (keepAlive != null) SecureRandom() else null
            val interval = if (keepAlive != null) 1_000L else 3_000L
            (if (keepAlive != null) sockets.openDatagram() else null).use { socket ->
                var nextKeepAliveNanos = System.nanoTime()
                var feedback = keepAlive != null
                if (!feedback) Thread.sleep(interval)
                while (!video.isClosed && !Thread.currentThread().isInterrupted) {
                    val nowNanos = System.nanoTime()
                    if (socket != null && keepAlive != null && random != null &&
                        nowNanos - nextKeepAliveNanos >= 0
                    ) {
                        random.nextBytes(keepAlive.data)
                        socket.send(keepAlive)
                        // The next keepalive is 5 s later; comparing by subtraction above keeps
                        // working if nanoTime wraps.
                        nextKeepAliveNanos = nowNanos + 5_000_000_000L
                    }
                    val response = if (feedback) control.request("POST", "/feedback") else
                        control.request("OPTIONS", "*")
                    // Receivers without /feedback fall back to OPTIONS
                    if (feedback && (response.status == 404 || response.status == 405 || response.status == 501)) {
                        feedback = false
                    } else if (response.status in 500..599) {
                        // ProtocolException is an IOException, so it reaches the catch below and
                        // closes the sockets.
                        throw ProtocolException("CarPlay heartbeat returned ${response.status}")
                    }
                    Thread.sleep(interval)
                }
            }
        } catch (interrupted: InterruptedException) {
            // Restores the interrupt flag so the interrupt stays visible after the thread body
            // ends.
            Thread.currentThread().interrupt()
        } catch (error: IOException) {
            // A failure after the video socket has already closed is treated as normal shutdown
            // and is neither logged nor followed by another close.
            if (!video.isClosed) {
                ProjectionLog.failure("CarPlay 控制通道心跳失败", error)
                sockets.close()
            }
        }
    }, "CarPlay connection heartbeat").apply {
        isDaemon = true
        start()
    }

    /**
     * Subscribes to the frame feed, requests a key frame, then loops writing frames and 1-second
     * keepalives until the video socket closes or the service goes inactive. Returns a summary
     * when frames were sent and throws ProtocolException when none were. The feed is unsubscribed
     * and the watchdog interrupted on every exit.
     */
    private fun sendVideo(
        video: Socket,
        key: ByteArray,
        onStreamStarted: () -> Unit,
        onStage: (String) -> Unit
    ): String {
        val feed = CarWithVideoFeed.subscribe()
        // Holds the nanoTime at which the current write began, or 0 when no write is in flight;
        // every write sets it first and clears it in finally.
        val writeDeadlineNanos = AtomicLong()
        // Closes the video socket when a single write blocks for too long
        val watchdog = Thread({
            try {
                while (true) {
                    if (video.isClosed) return@Thread
                    Thread.sleep(250)
                    val deadline = writeDeadlineNanos.get()
                    if (deadline != 0L && System.nanoTime() - deadline >= VIDEO_WRITE_TIMEOUT_MS * 1_000_000L) {
                        // compareAndSet closes the socket only if the same write is still pending;
                        // if the writer already cleared the value, nothing is closed.
                        if (writeDeadlineNanos.compareAndSet(deadline, 0)) {
                            runCatching { video.close() }
                            ProjectionLog.event("CarPlay 视频写入超时，已关闭视频连接")
                            return@Thread
                        }
                    }
                }
            } catch (interrupted: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }, "CarPlay video watchdog").apply { isDaemon = true }
        try {
            watchdog.start()
            CarlifeConnectService.requestKeyFrame()
            val writer = CarPlayVideoWriter(video.outputStream, key)
            var ptsBase = 0L
            var wallBase = 0L
            var sent = 0L
            var bytes = 0L
            // Keepalives are due every 1 s and stats every 5 s. The 30 s event log is checked only
            // inside the stats branch, so it can run up to about 35 s apart.
            var keepAliveDue = SystemClock.elapsedRealtime() + 1_000L
            var statsDue = SystemClock.elapsedRealtime() + 5_000L
            var logDue = SystemClock.elapsedRealtime() + 30_000L
            var keyFrameDeadline = Long.MAX_VALUE
            var maxWriteMs = 0L
            while (true) {
                if (video.isClosed ||
                    !CarlifeConnectService.state.value.active
                ) {
                    if (sent == 0L) throw ProtocolException("CarWith 未提供可发送的视频关键帧")
                    return "投屏已结束 · 已发送 $sent 帧 CarWith 视频"
                }
                val now = SystemClock.elapsedRealtime()
                // The first-frame timeout is armed only once the phase is RECEIVING; while the
                // phase stays elsewhere, this check never fails.
                if (sent == 0L &&
                    CarlifeConnectService.state.value.phase == CapturePhase.RECEIVING
                ) {
                    if (keyFrameDeadline == Long.MAX_VALUE) keyFrameDeadline = now + FIRST_KEY_FRAME_TIMEOUT_MS
                    if (now >= keyFrameDeadline) throw ProtocolException("CarWith 未提供可发送的视频关键帧")
                }
                if (now >= keepAliveDue) {
                    writeDeadlineNanos.set(System.nanoTime())
                    try {
                        writer.writeKeepAlive()
                    } finally {
                        writeDeadlineNanos.set(0)
                    }
                    keepAliveDue = now + 1_000L
                }
                if (now >= statsDue) {
                    val (encoded, dropped) = feed.counts()
                    Log.i(
                        "CarNatVideo",
                        "encoded=$encoded sent=$sent dropped=$dropped " +
                            "payloadBytes=$bytes maxWriteMs=$maxWriteMs"
                    )
                    if (now >= logDue) {
                        ProjectionLog.event(
                            "视频统计 · encoded=$encoded sent=$sent dropped=$dropped " +
                                "bytes=$bytes maxWriteMs=$maxWriteMs"
                        )
                        logDue = now + 30_000L
                    }
                    statsDue = now + 5_000L
                }
                // poll waits up to 200 ms; on timeout the loop restarts, so the state, keepalive
                // and stats checks still run about five times a second.
                val frame = feed.poll(200) ?: continue
                val arrivedAt = SystemClock.elapsedRealtime()
                // The first frame anchors the clocks: its pts maps to the current timing clock,
                // and later frames are offset by their pts difference.
                if (sent == 0L) {
                    ptsBase = frame.ptsUs
                    wallBase = CarPlayTiming.now()
                }
                val delta = frame.ptsUs - ptsBase
                // Microseconds to 32.32 fixed-point seconds
                val media = ((delta / 1_000_000L) shl 32) +
                    (((delta % 1_000_000L) shl 32) / 1_000_000L)
                writeDeadlineNanos.set(System.nanoTime())
                try {
                    // A configuration is written before the access unit when the frame carries
                    // one, and both writes fall under the same watchdog deadline.
                    frame.configuration?.let { writer.writeConfiguration(it, frame.width, frame.height) }
                    writer.writeAccessUnit(frame.payload, wallBase + media)
                } finally {
                    writeDeadlineNanos.set(0)
                }
                sent++
                bytes += frame.payload.size
                // The measurement runs from when poll returned to when the writes finished, so it
                // includes any configuration write.
                maxWriteMs = maxOf(
                    maxWriteMs, SystemClock.elapsedRealtime() - arrivedAt
                )
                // Both callbacks fire only once, right after the first frame is written.
                if (sent == 1L) {
                    onStreamStarted()
                    onStage("正在投屏 · 已发送 CarWith 首个视频关键帧")
                }
            }
        } finally {
            watchdog.interrupt()
            CarWithVideoFeed.unsubscribe(feed)
        }
    }

    /**
     * Serializes the body as a binary plist and returns the raw response body; any status outside
     * 200..299 throws ProtocolException naming the method and path.
     */
    private fun request(
        control: RtspControl,
        method: String,
        path: String,
        body: NSDictionary
    ): ByteArray = control.request(
        method, path, plistHeaders, BinaryPropertyListWriter.writeToArray(body)
    ).also { response ->
        if (response.status !in 200..299) {
            throw ProtocolException("$method $path 失败（RTSP ${response.status}）")
        }
    }.body

    private fun parse(body: ByteArray): NSDictionary =
        CarPlayPlist.readDictionary(body)

    /**
     * Accepts only an integer NSNumber in 1..65535; a missing, non-numeric, non-integer or
     * out-of-range value throws ProtocolException naming the key.
     */
    private fun port(body: NSDictionary, key: String): Int = (body
        .objectForKey(key) as? NSNumber)
        ?.takeIf { it.isInteger }
        ?.longValue()
        ?.takeIf { it in 1L..65535L }
        ?.toInt()
        ?: throw ProtocolException("接收端未返回有效的 $key")

    /**
     * Six two-digit hex groups separated by colons in either case; run uses matches, so the whole
     * string must fit.
     */
    val bluetoothAddress = Regex("(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

    /**
     * Disables Nagle and connects with a 5 s timeout; on any failure the socket is closed before
     * the error is rethrown, so a socket is returned only when connected.
     */
    private fun connect(sockets: CarPlaySockets, host: InetAddress, port: Int): Socket {
        val socket = sockets.open()
        try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(host, port), 5_000)
            return socket
        } catch (error: Exception) {
            runCatching { socket.close() }
            throw error
        }
    }

}
