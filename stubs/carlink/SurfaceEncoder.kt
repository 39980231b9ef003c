/*
 * Stand-in for the phone's hardware H.264 encoder fed from an input Surface (a platform part that
 * Robolectric lacks). Robolectric's MediaCodec moves bytes only from queued input buffers, and its
 * createInputSurface returns null, so nothing drawn on a Surface ever leaves the encoder.
 * This shadow keeps Robolectric's buffer and callback plumbing (ShadowMediaCodec, with an encoder
 * registered through ShadowMediaCodec.addEncoder) and adds the Surface path: createInputSurface
 * gives a real Surface, and each frame the display posts to it (post) is encoded as H.264
 * Baseline (IDR pictures of I_PCM macroblocks; P pictures that skip unchanged macroblocks and
 * carry changed ones as I_PCM), honouring the key-frame interval and sync-frame requests.
 * Registered for the tests under com.baidu.carlife by stubs/resources/com/baidu/carlife/robolectric.properties.
 */
package stubs.carlink

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(MediaCodec::class)
class SurfaceEncoder : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec
    @Volatile
    private var syncRequested = false
    private var released = false
    private var formatSent = false
    private var previous: Planes? = null
    private var lastKeyUs = 0L
    private var frameNum = 0
    private var idrId = 0

    /** Frames encoded so far and how many of them were IDR pictures. */
    var encodedFrames = 0
        private set
    var keyFrames = 0
        private set

    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(false)).also { inputs[it] = this }

    @Implementation
    protected fun setParameters(keys: Array<String>?, values: Array<Any?>?) {
        if (keys?.contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME) == true) syncRequested = true
    }

    @Implementation
    protected fun native_release() {
        synchronized(this) { released = true }
        inputs.values.remove(this)
    }

    /**
     * Encodes one posted frame if the encoder has a free input slot (a surface encoder drops frames
     * while its queue is full). Returns whether the frame was taken.
     */
    @Synchronized
    private fun encode(argb: IntArray, stride: Int, timeUs: Long): Boolean {
        if (released) return false
        val free = ReflectionHelpers.getField<MutableList<Int>>(this, "inputBuffersPendingQueuing")
        val index = synchronized(free) { free.firstOrNull() } ?: return false
        val format = codec.inputFormat
        val width = format.getInteger(MediaFormat.KEY_WIDTH)
        val height = format.getInteger(MediaFormat.KEY_HEIGHT)
        val intervalUs = (if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) else 1) * 1_000_000L
        val planes = Planes(width, height, argb, stride)
        val sps = sps(width, height)
        val pps = pps()
        if (!formatSent) {
            formatSent = true
            // What a device encoder reports before its first frame: size and the parameter sets.
            val output = HashMap<String, Any>()
            output[MediaFormat.KEY_MIME] = MediaFormat.MIMETYPE_VIDEO_AVC
            output[MediaFormat.KEY_WIDTH] = width
            output[MediaFormat.KEY_HEIGHT] = height
            output["csd-0"] = java.nio.ByteBuffer.wrap(START + sps)
            output["csd-1"] = java.nio.ByteBuffer.wrap(START + pps)
            ReflectionHelpers.callInstanceMethod<Any>(
                MediaCodec::class.java, codec, "postEventFromNative",
                ClassParameter.from(Int::class.javaPrimitiveType, 1),
                ClassParameter.from(Int::class.javaPrimitiveType, 4),
                ClassParameter.from(Int::class.javaPrimitiveType, 0),
                ClassParameter.from(Any::class.java, output)
            )
        }
        val last = previous
        val key = last == null || syncRequested || timeUs - lastKeyUs >= intervalUs
        val unit = if (key) {
            syncRequested = false
            lastKeyUs = timeUs
            frameNum = 0
            keyFrames++
            START + nal(0x65, slice(planes, null, idr = true))
        } else {
            frameNum = (frameNum + 1) % 16
            START + nal(0x41, slice(planes, last, idr = false))
        }
        previous = planes
        encodedFrames++
        val token = tokens.incrementAndGet()
        pending[token] = unit
        getBuffer(true, index)!!.apply { clear(); putInt(token) }
        codec.queueInputBuffer(index, 0, 4, timeUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        return true
    }

    /** Baseline profile, level 5.1, one reference frame, picture order from frame_num. */
    private fun sps(width: Int, height: Int): ByteArray {
        val bits = Bits()
        bits.u(8, 66); bits.u(8, 0xC0); bits.u(8, 51)
        bits.ue(0) // seq_parameter_set_id
        bits.ue(0) // log2_max_frame_num_minus4
        bits.ue(2) // pic_order_cnt_type
        bits.ue(1) // max_num_ref_frames
        bits.u(1, 0)
        val mbWidth = (width + 15) / 16
        val mbHeight = (height + 15) / 16
        bits.ue(mbWidth - 1)
        bits.ue(mbHeight - 1)
        bits.u(1, 1) // frame_mbs_only_flag
        bits.u(1, 1) // direct_8x8_inference_flag
        val cropRight = (mbWidth * 16 - width) / 2
        val cropBottom = (mbHeight * 16 - height) / 2
        if (cropRight > 0 || cropBottom > 0) {
            bits.u(1, 1); bits.ue(0); bits.ue(cropRight); bits.ue(0); bits.ue(cropBottom)
        } else bits.u(1, 0)
        bits.u(1, 0) // vui_parameters_present_flag
        bits.trailing()
        return nal(0x67, bits.toByteArray())
    }

    private fun pps(): ByteArray {
        val bits = Bits()
        bits.ue(0); bits.ue(0)
        bits.u(1, 0) // CAVLC
        bits.u(1, 0)
        bits.ue(0) // one slice group
        bits.ue(0); bits.ue(0)
        bits.u(1, 0); bits.u(2, 0)
        bits.se(0); bits.se(0); bits.se(0)
        bits.u(1, 1) // deblocking_filter_control_present_flag
        bits.u(1, 0); bits.u(1, 0)
        bits.trailing()
        return nal(0x68, bits.toByteArray())
    }

    /** One slice covering the picture; a P slice skips every macroblock equal to [reference]. */
    private fun slice(planes: Planes, reference: Planes?, idr: Boolean): ByteArray {
        val bits = Bits()
        bits.ue(0) // first_mb_in_slice
        bits.ue(if (idr) 7 else 5)
        bits.ue(0) // pic_parameter_set_id
        bits.u(4, frameNum)
        if (idr) bits.ue(idrId++ and 1)
        if (!idr) {
            bits.u(1, 0) // num_ref_idx_active_override_flag
            bits.u(1, 0) // ref_pic_list_modification_flag_l0
        }
        if (idr) { bits.u(1, 0); bits.u(1, 0) } else bits.u(1, 0) // dec_ref_pic_marking
        bits.se(0) // slice_qp_delta
        bits.ue(1) // disable_deblocking_filter_idc
        var skipped = 0
        for (mb in 0 until planes.mbWidth * planes.mbHeight) {
            if (reference != null && planes.sameMacroblock(reference, mb)) {
                skipped++
                continue
            }
            if (!idr) bits.ue(skipped)
            skipped = 0
            bits.ue(if (idr) 25 else 30) // I_PCM
            bits.align()
            planes.writeMacroblock(mb, bits)
        }
        if (skipped > 0) bits.ue(skipped)
        bits.trailing()
        return bits.toByteArray()
    }

    /** The frame in 4:2:0, padded to whole macroblocks; samples are kept in 1..255 for I_PCM. */
    private class Planes(width: Int, height: Int, argb: IntArray, stride: Int) {
        val mbWidth = (width + 15) / 16
        val mbHeight = (height + 15) / 16
        private val lumaWidth = mbWidth * 16
        private val y = ByteArray(lumaWidth * mbHeight * 16)
        private val u = ByteArray(y.size / 4)
        private val v = ByteArray(y.size / 4)

        init {
            val rows = argb.size / stride
            for (row in 0 until mbHeight * 16) for (column in 0 until lumaWidth) {
                val pixel = argb[minOf(row, rows - 1, height - 1) * stride + minOf(column, stride - 1, width - 1)]
                val r = pixel shr 16 and 255
                val g = pixel shr 8 and 255
                val b = pixel and 255
                y[row * lumaWidth + column] = sample(((66 * r + 129 * g + 25 * b + 128) shr 8) + 16)
                if (row % 2 == 0 && column % 2 == 0) {
                    val chroma = (row / 2) * (lumaWidth / 2) + column / 2
                    u[chroma] = sample(((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128)
                    v[chroma] = sample(((112 * r - 94 * g - 18 * b + 128) shr 8) + 128)
                }
            }
        }

        private fun sample(value: Int) = value.coerceIn(1, 255).toByte()

        fun sameMacroblock(other: Planes, mb: Int): Boolean {
            val x = mb % mbWidth
            val top = mb / mbWidth
            for (row in 0 until 16) {
                val at = (top * 16 + row) * lumaWidth + x * 16
                if (!y.sameRange(other.y, at, 16)) return false
            }
            for (row in 0 until 8) {
                val at = (top * 8 + row) * (lumaWidth / 2) + x * 8
                if (!u.sameRange(other.u, at, 8) || !v.sameRange(other.v, at, 8)) return false
            }
            return true
        }

        fun writeMacroblock(mb: Int, bits: Bits) {
            val x = mb % mbWidth
            val top = mb / mbWidth
            for (row in 0 until 16) bits.bytes(y, (top * 16 + row) * lumaWidth + x * 16, 16)
            for (plane in arrayOf(u, v)) for (row in 0 until 8) {
                bits.bytes(plane, (top * 8 + row) * (lumaWidth / 2) + x * 8, 8)
            }
        }

        private fun ByteArray.sameRange(other: ByteArray, at: Int, length: Int): Boolean {
            for (i in at until at + length) if (this[i] != other[i]) return false
            return true
        }
    }

    /** An RBSP bit writer with Exp-Golomb codes. */
    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0

        fun u(length: Int, value: Int) {
            for (i in length - 1 downTo 0) {
                current = current shl 1 or (value ushr i and 1)
                if (++count == 8) {
                    out.write(current)
                    current = 0
                    count = 0
                }
            }
        }

        fun ue(value: Int) {
            val code = value + 1
            val length = 32 - Integer.numberOfLeadingZeros(code)
            u(length - 1, 0)
            u(length, code)
        }

        fun se(value: Int) = ue(if (value <= 0) -2 * value else 2 * value - 1)

        fun align() {
            while (count != 0) u(1, 0)
        }

        fun trailing() {
            u(1, 1)
            align()
        }

        fun bytes(source: ByteArray, offset: Int, length: Int) = out.write(source, offset, length)

        fun toByteArray(): ByteArray = out.toByteArray()
    }

    companion object {
        private val START = byteArrayOf(0, 0, 0, 1)
        private val inputs = ConcurrentHashMap<Surface, SurfaceEncoder>()
        private val pending = ConcurrentHashMap<Int, ByteArray>()
        private val tokens = AtomicInteger()

        /** Registers the encoder behind MediaCodec.createEncoderByType("video/avc"). */
        fun install() {
            inputs.clear()
            pending.clear()
            addEncoder(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                CodecConfig(4, 4 * 1024 * 1024) { input, output -> output.put(pending.remove(input.int) ?: ByteArray(0)) }
            )
        }

        /**
         * What the display system does with a Surface it renders to: hands the frame ([argb] rows
         * of [stride] pixels) to the encoder that made the Surface. False when the surface belongs
         * to no live encoder or its queue is full.
         */
        fun post(surface: Surface, argb: IntArray, stride: Int, timeUs: Long): Boolean =
            inputs[surface]?.encode(argb, stride, timeUs) ?: false

        /** The encoder behind [surface], if it is still alive. */
        fun of(surface: Surface): SurfaceEncoder? = inputs[surface]

        /** Adds the emulation-prevention bytes and the header byte. */
        private fun nal(header: Int, rbsp: ByteArray): ByteArray {
            val out = ByteArrayOutputStream(rbsp.size + rbsp.size / 64 + 8)
            out.write(header)
            var zeros = 0
            for (byte in rbsp) {
                val value = byte.toInt() and 255
                if (zeros >= 2 && value <= 3) {
                    out.write(3)
                    zeros = 0
                }
                out.write(value)
                zeros = if (value == 0) zeros + 1 else 0
            }
            return out.toByteArray()
        }
    }
}
