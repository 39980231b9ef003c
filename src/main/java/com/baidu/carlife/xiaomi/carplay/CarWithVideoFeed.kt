/*
 * Passes encoded video frames from a producer to at most one consumer through a bounded queue. The
 * object's offer forwards each frame to the Subscription made by subscribe and does nothing when
 * there is none; the consumer drains it with poll. A Subscription drops frames until a key frame
 * arrives. Each flush of its queue restarts that wait, so the next frame it keeps is a key frame
 * that carries the codec configuration.
 */
package com.baidu.carlife.xiaomi.carplay

import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object CarWithVideoFeed {
    /**
     * The cap covers queued payload plus configuration bytes: 8 shl 20 is 8,388,608.
     */
    private const val MAX_QUEUED_BYTES = 8 shl 20
    @Volatile private var current: Subscription? = null

    /**
     * size includes the configuration, so queuedBytes rises and falls by the same amount on add,
     * poll and flush.
     */
    data class Frame(
        val payload: ByteArray,
        val configuration: ByteArray?,
        val width: Int, val height: Int, val ptsUs: Long
    ) { val size: Int get() = payload.size + (configuration?.size ?: 0) }

    class Subscription {
        private val frames = ArrayBlockingQueue<Frame>(8)
        private val queuedBytes = AtomicInteger()
        private val encoded = AtomicLong(); private val discarded = AtomicLong()
        private var needsKeyFrame = true

        fun counts(): Pair<Long, Long> = encoded.get() to discarded.get()

        fun offer(
            data: ByteBuffer, config: ByteArray, width: Int, height: Int,
            keyFrame: Boolean, ptsUs: Long
        ) {
            encoded.incrementAndGet()
            if (needsKeyFrame && !keyFrame) { discarded.incrementAndGet(); return }
            // A configuration length outside 1..65536, or a delta frame arriving at a full queue,
            // flushes the queue and drops the frame.
            if (config.size !in 1..0x10000 || (frames.remainingCapacity() == 0 && !keyFrame)) {
                discardPending(); discarded.incrementAndGet(); return
            }
            val payload = try {
                AvcPayload.accessUnit(data)
            } catch (_: IllegalArgumentException) {
                discardPending(); discarded.incrementAndGet(); return
            }
            // A key frame that would exceed eight frames or the byte cap flushes the queue and is
            // then kept; a delta frame is dropped. Example: with 8,000,000 bytes queued, a
            // 500,000-byte key frame passes 8,388,608, so it becomes the only entry and carries
            // the configuration.
            if (frames.remainingCapacity() == 0 || queuedBytes.get() + payload.size + config.size > MAX_QUEUED_BYTES) {
                discardPending()
                if (!keyFrame) { discarded.incrementAndGet(); return }
            }
            // The codec configuration travels only with the first frame after a reset.
            val configuration = config.takeIf { needsKeyFrame }
            needsKeyFrame = false
            val frame = Frame(payload, configuration, width, height, ptsUs)
            queuedBytes.addAndGet(frame.size)
            frames.add(frame)
        }

        /**
         * Each flushed frame counts as discarded, and needsKeyFrame makes offer wait for a fresh
         * key frame.
         */
        private fun discardPending() {
            while (true) {
                val frame = frames.poll() ?: break
                queuedBytes.addAndGet(-frame.size)
                discarded.incrementAndGet()
            }
            needsKeyFrame = true
        }

        /**
         * Blocks up to timeoutMs and returns null if nothing arrives.
         */
        fun poll(timeoutMs: Long): Frame? =
            frames.poll(timeoutMs, TimeUnit.MILLISECONDS)?.also { queuedBytes.addAndGet(-it.size) }
    }

    @Synchronized fun subscribe(): Subscription {
        // A second subscribe before unsubscribe throws IllegalStateException.
        check(current == null) { "CarWith 已有视频接收端" }
        return Subscription().also { current = it }
    }

    @Synchronized fun unsubscribe(subscription: Subscription) {
        // The identity check stops an old subscription from clearing a newer one.
        if (current === subscription) current = null
    }

    fun offer(
        data: ByteBuffer, config: ByteArray, width: Int, height: Int,
        keyFrame: Boolean, ptsUs: Long
    ) {
        current?.offer(data, config, width, height, keyFrame, ptsUs)
    }
}
