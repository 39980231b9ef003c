/*
 * Stand-in for the cast service of the host program com.miui.carlink
 * (com.xiaomi.ucar.carlife.CarlifeConnService), which is not rebuilt here. It answers the
 * ICarLifeCastManager calls the app makes as the host does: prepareCast creates a virtual display
 * of the asked size on the given Surface and reports its id through onCastPrepared, then hands
 * over its touch, key and microphone listeners (which record what reaches them and move the
 * touch marker on its screen); while casting it renders its screen to the display's Surface
 * (SurfaceEncoder.post stands in for the compositor) and offers its media audio, a 440 Hz tone,
 * through the system audio callback. stopCast ends both and releases the display.
 */
package stubs.carlink

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import com.baidu.carlife.mixing.CastConfig
import com.baidu.carlife.mixing.aidl.ICarLifeCastCallback
import com.baidu.carlife.mixing.aidl.ICarLifeCastManager
import com.baidu.carlife.mixing.aidl.IRemoteAudioListener
import com.baidu.carlife.mixing.aidl.IRemoteKeyListener
import com.baidu.carlife.mixing.aidl.IRemoteTouchListener
import com.baidu.carlife.mixing.aidl.ISystemAudioCallback
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

class CarLinkCastService(private val context: Context) : ICarLifeCastManager.Stub() {
    /** One microphone chunk as it reached the audio listener. */
    class Pcm(val data: ByteArray, val sampleRate: Int, val channels: Int, val format: Int)

    val touches = CopyOnWriteArrayList<MotionEvent>()
    val keys = CopyOnWriteArrayList<KeyEvent>()
    val microphone = CopyOnWriteArrayList<Pcm>()
    val prepared = CopyOnWriteArrayList<CastConfig>()

    /** Frames handed to the encoder and media audio bytes offered, while casting. */
    @Volatile var framesPosted = 0
        private set
    @Volatile var audioBytesOffered = 0L
        private set
    @Volatile var stopCalls = 0
        private set
    @Volatile var callback: ICarLifeCastCallback? = null
        private set
    @Volatile var audioCallback: ISystemAudioCallback? = null
        private set
    @Volatile var display: VirtualDisplay? = null
        private set

    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var screen: Screen? = null
    private var tonePhase = 0.0

    val touchListener = object : IRemoteTouchListener.Stub() {
        override fun onTouchEvent(event: MotionEvent?): Boolean {
            event ?: return false
            // The app recycles the event after the call, so a copy is kept.
            touches += MotionEvent.obtain(event)
            screen?.touch(event)
            return true
        }
    }

    val keyListener = object : IRemoteKeyListener.Stub() {
        override fun onKeyEvent(event: KeyEvent?): Boolean {
            event ?: return false
            keys += KeyEvent(event)
            return true
        }
    }

    val audioListener = object : IRemoteAudioListener.Stub() {
        override fun onReceiveAudioStream(data: ByteArray?, sampleRate: Int, channels: Int, format: Int) {
            microphone += Pcm(data?.copyOf() ?: ByteArray(0), sampleRate, channels, format)
        }
    }

    override fun setCastCallback(callback: ICarLifeCastCallback?) {
        this.callback = callback
    }

    override fun setSystemAudioCallback(callback: ISystemAudioCallback?) {
        audioCallback = callback
    }

    @Synchronized
    override fun prepareCast(config: CastConfig?) {
        requireNotNull(config) { "CastConfig is required" }
        val surface = requireNotNull(config.surface) { "CastConfig has no Surface" }
        prepared += config
        stopCasting()
        val virtual = context.getSystemService(DisplayManager::class.java)
            .createVirtualDisplay("CarLife", config.width, config.height, config.dpi, surface, 0)
        display = virtual
        screen = Screen(config.width, config.height)
        val worker = HandlerThread("CarWith cast").apply { start() }
        thread = worker
        // The host answers on its own thread, as binder calls from another process would arrive.
        val host = Handler(worker.looper)
        handler = host
        host.apply {
            post {
                val callback = callback ?: return@post
                callback.onCastPrepared(virtual.display.displayId)
                callback.setTouchEventListener(touchListener)
                callback.setKeyEventListener(keyListener)
                callback.setAudioEventListener(audioListener)
                // CarWith asks for the pull model first; when it is refused, it pushes its audio.
                if (audioCallback?.startAudio() == false) audioCallback?.onAudioStateChange(MEDIA_STREAM, 1)
                tick(surface)
            }
        }
    }

    /** Renders one frame and offers one tick of media audio, then schedules the next tick. */
    private fun tick(surface: Surface) {
        val current = screen ?: return
        if (SurfaceEncoder.post(surface, current.pixels(), current.width, SystemClock.uptimeMillis() * 1_000)) framesPosted++
        val audio = tone(TICK_MS)
        audioCallback?.onAudioStreamReady(audio, MEDIA_STREAM, SAMPLE_RATE, 2, 2)
        audioBytesOffered += audio.size
        handler?.postDelayed({ tick(surface) }, TICK_MS)
    }

    /** 16-bit stereo PCM of a continuous 440 Hz tone at a quarter of full scale. */
    private fun tone(ms: Long): ByteArray {
        val frames = (SAMPLE_RATE * ms / 1000).toInt()
        val out = ByteArray(frames * 4)
        for (i in 0 until frames) {
            val value = (sin(tonePhase) * 8192).toInt()
            tonePhase = (tonePhase + 2 * PI * 440 / SAMPLE_RATE) % (2 * PI)
            for (channel in 0 until 2) {
                out[i * 4 + channel * 2] = value.toByte()
                out[i * 4 + channel * 2 + 1] = (value shr 8).toByte()
            }
        }
        return out
    }

    override fun stopCast() {
        stopCalls++
        stopCasting()
    }

    @Synchronized
    private fun stopCasting() {
        audioCallback?.takeIf { thread != null }?.onAudioStateChange(MEDIA_STREAM, 0)
        handler?.removeCallbacksAndMessages(null)
        thread?.quitSafely()
        thread = null
        handler = null
        screen = null
        display?.release()
        display = null
    }

    /** The host's screen: colour bars, with a white square under the finger while it is down. */
    class Screen(val width: Int, val height: Int) {
        @Volatile private var finger: Pair<Int, Int>? = null

        fun touch(event: MotionEvent) {
            finger = when (event.actionMasked) {
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> null
                else -> event.x.toInt() to event.y.toInt()
            }
        }

        fun pixels(): IntArray {
            val out = IntArray(width * height)
            for (row in 0 until height) for (column in 0 until width) {
                out[row * width + column] = BARS[column * BARS.size / width]
            }
            finger?.let { (x, y) ->
                for (row in (y - 16).coerceAtLeast(0) until (y + 16).coerceAtMost(height))
                    for (column in (x - 16).coerceAtLeast(0) until (x + 16).coerceAtMost(width)) {
                        out[row * width + column] = -1
                    }
            }
            return out
        }

        private companion object {
            val BARS = intArrayOf(
                0xFFC0C0C0.toInt(), 0xFFC0C000.toInt(), 0xFF00C0C0.toInt(), 0xFF00C000.toInt(),
                0xFFC000C0.toInt(), 0xFFC00000.toInt(), 0xFF0000C0.toInt(), 0xFF202020.toInt()
            )
        }
    }

    companion object {
        /** The stream number CarWith gives its media audio (navigation is 2). */
        const val MEDIA_STREAM = 1
        const val SAMPLE_RATE = 48_000
        const val TICK_MS = 100L
    }
}
