/*
 * Streams captured audio to a CarPlay receiver as encrypted RTP-style UDP packets, carrying either
 * raw PCM or AAC. The static offer() queues chunks on the instance that start() registered for
 * that stream id. A daemon sender thread takes each chunk and resamples and channel-converts it
 * into a fixed-size payload. Each full payload goes to sendPacket, either directly or through a
 * MediaCodec AAC encoder, and sendPacket encrypts it with ChaCha20-Poly1305 and paces AAC. The
 * socket is connected at construction, start() may succeed once per stream id, and close() or any
 * sender failure unregisters the stream and closes the socket.
 */
package com.baidu.carlife.xiaomi.carplay

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class CarPlayMediaAudio(
    private val socket: DatagramSocket,
    host: InetAddress,
    port: Int,
    key: ByteArray,
    private val rate: Int,
    private val aac: Boolean,
    private val stream: Int,
    private val outputChannels: Int
) : Closeable {
    companion object {
        private const val TAG = "CarNatAudio"
        const val PCM_TYPE = 100
        const val AAC_TYPE = 102
        /**
         * Maps a stream id to its one running instance; start() adds entries and detach() removes
         * them, both under the Companion lock.
         */
        private val active = ConcurrentHashMap<Int, CarPlayMediaAudio>()

        fun offer(
            data: ByteArray?,
            sourceStream: Int,
            rate: Int,
            channels: Int,
            format: Int
        ) {
            // Audio for a stream with no started instance is dropped silently.
            val audio = active[sourceStream] ?: return
            if (data == null) return
            val valid =
                data.size in 1..0x10000 &&
                    rate in 8_000..96_000 &&
                    channels in 1..2
            if (!valid) return
            // Format 2 is used as is. Format 3 is unsigned 8-bit, widened by subtracting 128 and
            // shifting left 8, so 0xFF becomes 32512 and 0x80 becomes 0. Other formats are
            // dropped.
            val bytes = when (format) {
                2 -> data
                3 -> ByteBuffer.allocate(data.size * 2)
                    .order(ByteOrder.LITTLE_ENDIAN).apply {
                        repeat(data.size) { putShort((((data[it].toInt() and 255) - 128) shl 8).toShort()) }
                    }.array()
                else -> return
            }
            // Only chunks made of whole 16-bit frames are queued.
            if (bytes.size % (channels * 2) != 0) return
            val chunk = Chunk(bytes, rate, channels)
            // When all 16 slots are full, the oldest chunk is discarded and counted so the newest
            // audio is kept.
            if (!audio.queue.offer(chunk)) {
                if (audio.queue.poll() != null) audio.droppedChunks.incrementAndGet()
                audio.queue.offer(chunk)
            }
        }
    }

    private data class Chunk(
        val bytes: ByteArray,
        val rate: Int,
        val channels: Int
    )

    init {
        /**
         * Fixes the destination so sendPacket can build packets without an address; this runs
         * before the initializers below because Kotlin runs them in declaration order.
         */
        socket.connect(InetSocketAddress(host, port))
    }

    private val secret = SecretKeySpec(key, "ChaCha20")
    private val cipher = Cipher.getInstance("ChaCha20-Poly1305")
    private val queue = ArrayBlockingQueue<Chunk>(16)
    private val droppedChunks = AtomicLong()
    private var encoderInputMisses = 0L
    private var sequence = 0L
    private var samples = 0
    private var lastReportAt = 0L
    // AAC packets carry one 1024-sample frame; PCM packets carry rate / 200 samples (5 ms).
    private val packetInterval = (if (aac) 1024L else rate / 200L) * 1_000_000_000L / rate
    /**
     * AAC deadline in System.nanoTime units; 0 lets the first packet go at once. Example: AAC at
     * 48000 Hz gives 1024 * 1e9 / 48000 = 21,333,333 ns per packet.
     */
    private var nextPacketAt = 0L
    // Input is S16 little-endian; the AAC encoder takes little-endian, raw PCM is sent big-endian.
    private val payload = ByteBuffer
        .allocate((if (aac) 1024 else rate / 200) * outputChannels * 2)
        .order(if (aac) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
    private var sourceRate = 0
    private var remainder = 0
    private var inputSamples = 0L
    /**
     * Only this thread touches the mutable state, so send, encode and sendPacket take no locks. It
     * ends when the socket closes, when close() interrupts take(), or on any exception.
     */
    private val sender = Thread({
        try {
            if (aac) {
                val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                encoder.useCodec {
                    it.configure(
                        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 2).apply {
                            setInteger(
                                MediaFormat.KEY_AAC_PROFILE,
                                MediaCodecInfo.CodecProfileLevel.AACObjectLC
                            )
                            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
                        },
                        null,
                        null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE
                    )
                    it.start()
                    while (!socket.isClosed) send(queue.take(), it)
                }
            } else {
                while (!socket.isClosed) send(queue.take(), null)
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            if (!socket.isClosed) Log.w(TAG, "Audio sender stopped", e)
        } finally {
            // Always unregister this stream and release the socket when the sender ends.
            detach()
        }
    }, "CarPlay audio").apply { isDaemon = true }
    private val outputInfo = MediaCodec.BufferInfo()

    fun start() {
        synchronized(Companion) {
            check(active.putIfAbsent(stream, this) == null)
        }
        sender.start()
    }

    /**
     * Resamples with an accumulator: each input frame adds rate and emits one output frame per
     * whole sourceRate. Example: 16000 Hz input at rate 48000 emits 3 frames per input frame,
     * while 48000 Hz input at rate 16000 emits one for every third. Payload fill carries across
     * chunks.
     */
    private fun send(chunk: Chunk, encoder: MediaCodec?) {
        if (sourceRate != chunk.rate) {
            sourceRate = chunk.rate
            remainder = 0
        }
        val input = ByteBuffer.wrap(chunk.bytes).order(ByteOrder.LITTLE_ENDIAN)
        while (input.remaining() >= chunk.channels * 2) {
            val left = input.short
            // Mono input is copied to both channels; the mono downmix averages in Int, so the sum
            // cannot overflow a Short.
            val right = if (chunk.channels == 2) input.short else left
            remainder += rate
            while (remainder >= sourceRate) {
                remainder -= sourceRate
                if (outputChannels == 1) payload.putShort(((left + right) / 2).toShort())
                else payload.putShort(left).putShort(right)
                if (!payload.hasRemaining()) {
                    if (encoder == null) sendPacket(payload.array()) else encode(encoder)
                    payload.clear()
                }
            }
        }
    }

    private fun encode(encoder: MediaCodec) {
        // Waits up to 20 ms; on a miss this payload is dropped and counted, and send() still
        // clears it.
        val input = encoder.dequeueInputBuffer(20_000)
        if (input >= 0) {
            checkNotNull(encoder.getInputBuffer(input)).put(payload.array())
            // Timestamp in microseconds from frames queued so far: after 3 frames at 48000 Hz,
            // 3072 * 1e6 / 48000 = 64000.
            encoder.queueInputBuffer(input, 0, payload.capacity(), inputSamples * 1_000_000L / rate, 0)
            inputSamples += 1024
        } else {
            encoderInputMisses++
        }
        // Drains ready output without blocking; format-change notices are skipped and any other
        // negative code ends the drain.
        while (true) {
            val output = encoder.dequeueOutputBuffer(outputInfo, 0)
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
            if (output < 0) return
            try {
                // Empty and codec-config buffers are not sent; every dequeued buffer is released
                // even if sending throws.
                if (outputInfo.size > 0 && (outputInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    val buffer = checkNotNull(encoder.getOutputBuffer(output))
                    buffer.position(outputInfo.offset)
                    buffer.limit(outputInfo.offset + outputInfo.size)
                    sendPacket(ByteArray(outputInfo.size).also(buffer::get))
                }
            } finally {
                encoder.releaseOutputBuffer(output, false)
            }
        }
    }

    private inline fun MediaCodec.useCodec(block: (MediaCodec) -> Unit) {
        try {
            block(this)
        } finally {
            release()
        }
    }

    private fun sendPacket(media: ByteArray) {
        val type = if (aac) AAC_TYPE else PCM_TYPE
        val first = (if (sequence == 0L) type or 0x80 else type).toByte()
        // RTP-style header: version, payload type (marker set on the first packet),
        // 16-bit sequence, timestamp in output samples and a zero SSRC.
        val header = ByteBuffer.allocate(12)
            .put(0x80.toByte())
            .put(first)
            .putShort(sequence.toShort())
            .putInt(samples)
            .putInt(0)
            .array()

        // Four zero bytes, then the 64-bit sequence little-endian, giving each packet its own
        // nonce under the same key.
        val nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(4, sequence).array()
        cipher.init(
            Cipher.ENCRYPT_MODE,
            secret,
            IvParameterSpec(nonce)
        )
        // Authenticates header bytes 4 to 11, the timestamp and zero SSRC, without encrypting
        // them.
        cipher.updateAAD(header, 4, 8)
        // Layout: 12-byte clear header, ciphertext with Poly1305 tag, then the nonce's 8 sequence
        // bytes.
        val encrypted = header + cipher.doFinal(media) +
            nonce.copyOfRange(4, 12)
        // Only AAC is paced; PCM packets go out as fast as payloads fill.
        if (aac) {
            while (true) {
                val waitNanos = nextPacketAt - System.nanoTime()
                if (waitNanos <= 0) break
                TimeUnit.NANOSECONDS.sleep(waitNanos)
            }
            // Each deadline follows the one before, so sleep overshoot and sends up to a packet
            // late don't add up; the first packet, or one after a longer gap, starts from now.
            val wokeAt = System.nanoTime()
            // Example: waking 1 ms late still sets the next deadline 21,333,333 ns after the
            // missed one, not after the late wake.
            nextPacketAt = (if (wokeAt - nextPacketAt > packetInterval) wokeAt else nextPacketAt) + packetInterval
        }
        socket.send(DatagramPacket(encrypted, encrypted.size))
        val now = System.nanoTime()
        if (sequence == 0L || now - lastReportAt >= 5_000_000_000L) {
            Log.i(TAG, "Audio stream=$stream packets=${sequence + 1} queue=${queue.size} droppedChunks=${droppedChunks.get()} encoderInputMisses=$encoderInputMisses")
            lastReportAt = now
        }
        if (sequence == 0L) Log.i(TAG, "Sent first CarWith audio packet, AAC=$aac rate=$rate")
        // Advances by frames per packet, e.g. 1024 for AAC or 240 for PCM at 48000 Hz.
        sequence++
        samples += payload.capacity() / (outputChannels * 2)
    }

    override fun close() {
        detach()
        // Detaching first closes the socket so the loop condition fails; the interrupt wakes a
        // sender blocked in take().
        sender.interrupt()
    }

    private fun detach() {
        // Removes the entry only while it maps to this instance, so close() and the sender's
        // finally may both call detach without dropping a newer instance.
        synchronized(Companion) { active.remove(stream, this) }
        socket.close()
        queue.clear()
    }
}
