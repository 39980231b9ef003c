package com.baidu.carlife.service

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.view.KeyEvent
import android.view.MotionEvent
import com.baidu.carlife.xiaomi.MainActivity
import com.baidu.carlife.xiaomi.carplay.ProjectionPreferences
import com.baidu.carlife.xiaomi.carplay.ReceiverSettings
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.carlink.CarLinkStandIn

@RunWith(RobolectricTestRunner::class)
class CarlifeConnectServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the distinct phases in arrival order. It is a copy-on-write list because the collector
     * appends on whatever thread emits the state.
     */
    private val phases = CopyOnWriteArrayList<CapturePhase>()
    /**
     * Unconfined runs the collector at once on the emitting thread, so phase changes are recorded
     * without running a dispatcher.
     */
    private val watcher = CoroutineScope(Dispatchers.Unconfined)
    private var activity: ActivityController<MainActivity>? = null
    /**
     * Read fresh on every access, so each assertion sees the service's current state rather than
     * an earlier snapshot.
     */
    private val state get() = CarlifeConnectService.state.value
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        CarLinkStandIn.install(app)
        ReceiverSettings(name = "Car", address = "02:11:22:33:44:55").save(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES)
        // Consecutive duplicates are dropped: emissions A, A, B record as A, B, while A, B, A
        // still records all three.
        watcher.launch { CarlifeConnectService.state.collect { if (phases.lastOrNull() != it.phase) phases += it.phase } }
    }

    @After
    fun tearDown() {
        watcher.cancel()
        activity?.pause()?.stop()?.destroy()
        // Stops only a session still running, so a test that already stopped or failed is not
        // stopped again; the final advance lets the stop finish before the next test.
        if (state.active) CarlifeConnectService.stopDiagnostic(app)
        CarLinkStandIn.advance(200)
    }

    /** Manual display mode: start, MainActivity claims the launch, the car-link stand-in casts. */
    private fun startManualCapture() {
        // 640×360 is the size later expected both as the output size and as the width of the
        // single prepared cast.
        ProjectionPreferences(width = 640, height = 360, fpsLimit = 30).save(app)
        CarlifeConnectService.startDiagnostic(app)
        CarLinkStandIn.advance(50)
        // The manual mode skips the receiver pre-connect: with no car at all, the launch is ready.
        assertTrue(state.active && state.phase != CapturePhase.WAITING_FOR_RECEIVER)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        CarLinkStandIn.advance(500)
    }

    @Test
    fun manualModeReachesCaptureAndStopRemovesTheNotification() {
        startManualCapture()
        CarLinkStandIn.advance(2_000, 50)
        assertEquals(1, CarLinkStandIn.launches)
        val order = listOf(CapturePhase.BINDING, CapturePhase.WAITING_FOR_FRAMES, CapturePhase.RECEIVING)
        // Filtering to these three phases ignores any others in between, yet still requires each
        // of them, in this order, exactly once.
        assertEquals(order, phases.filter { it in order })
        assertEquals(CapturePhase.RECEIVING, state.phase)
        assertEquals(640 to 360, state.outputWidth to state.outputHeight)
        // Frames keep coming only while every output buffer goes back to the encoder.
        assertTrue(state.frames > 5 && state.bytes > 0 && state.avcConfigBytes != null)
        assertEquals(640, CarLinkStandIn.cast.prepared.single().width)
        // The notification follows the links: the car-link side is connected, the receiver not yet.
        assertEquals(50, notifications.single().extras.getInt(Notification.EXTRA_PROGRESS))

        CarlifeConnectService.stopDiagnostic(app)
        CarLinkStandIn.advance(100)
        assertEquals(CapturePhase.STOPPED, state.phase)
        // Exactly one stop call reaches the cast.
        assertEquals(1, CarLinkStandIn.cast.stopCalls)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun remoteTouchKeysAndMicrophoneReachTheCarLinkListeners() {
        startManualCapture()
        CarLinkStandIn.advance(300)
        // The extra 300 ms lets the touch path report ready before any remote input is sent.
        assertTrue(state.touchReady)
        // A press and then a release at normalized x 0.5, y 1, which the service scales to the
        // 640×360 output.
        CarlifeConnectService.remoteTouch(listOf(RemoteContact(0, 0.5f, 1f, down = true)))
        CarlifeConnectService.remoteTouch(listOf(RemoteContact(0, 0.5f, 1f, down = false)))
        CarlifeConnectService.remoteKey(KeyEvent.KEYCODE_BACK)
        val pcm = ByteArray(640) { it.toByte() }
        assertTrue(CarlifeConnectService.microphoneReceiver()!!.invoke(pcm))
        CarLinkStandIn.advance(100)

        val touches = CarLinkStandIn.cast.touches
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches.map { it.actionMasked })
        // The expected pixels follow value × (size − 1): 0.5 × 639 = 319.5 and 1 × 359 = 359.
        assertEquals(319.5f to 359f, touches[0].x to touches[0].y)
        // One remoteKey call yields a down event and an up event, both carrying the same key code.
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), CarLinkStandIn.cast.keys.map { it.action })
        assertTrue(CarLinkStandIn.cast.keys.all { it.keyCode == KeyEvent.KEYCODE_BACK })
        val heard = CarLinkStandIn.cast.microphone.single()
        // The microphone buffer arrives with the sample rate, channel count and format values
        // expected here, and with its bytes unchanged.
        assertEquals(listOf(16_000, 1, 2), listOf(heard.sampleRate, heard.channels, heard.format))
        assertTrue(heard.data.contentEquals(pcm))
    }

    @Test
    fun receiverThatNeverComesFailsWithItsMessage() {
        CarlifeConnectService.startDiagnostic(app)
        CarLinkStandIn.advance(200)
        // Without the manual setup, the session waits for the receiver saved in setUp, and the
        // status names it.
        assertEquals(CapturePhase.WAITING_FOR_RECEIVER, state.phase)
        assertEquals("正在等待配对设备 Car 连接", state.receiverStatus)

        CarLinkStandIn.advance(100_000, 5_000)
        assertEquals(CapturePhase.FAILED, state.phase)
        assertEquals("等待 CarPlay 接收端超时", state.error)
    }

    @Test
    fun carWithInitiatedStartBeginsTheSession() {
        // The session is started from the car-link side instead of by startDiagnostic;
        // connectionType records the usbType passed here.
        CarLinkStandIn.startProjection(app, usbType = 0)
        CarLinkStandIn.advance(100)
        assertEquals(CapturePhase.WAITING_FOR_RECEIVER, state.phase)
        assertEquals(0, state.connectionType)
        assertTrue(notifications.isNotEmpty())
    }

    @Test
    fun readinessAnswersOnlyTheCarLinkAppWhenReady() {
        // readiness() with no argument is answered RESULT_OK here. Another package name, or a
        // denied nearby-Wi-Fi permission, is answered RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, CarLinkStandIn.readiness())
        assertEquals(Activity.RESULT_CANCELED, CarLinkStandIn.readiness("com.example.other"))
        shadowOf(app).denyPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        assertEquals(Activity.RESULT_CANCELED, CarLinkStandIn.readiness())
    }

    @Test
    fun missingCarLinkLaunchEntryFailsTheSession() {
        // Once the package is removed and checkActivities is on, an activity start aimed at it
        // cannot resolve, and the session must end FAILED with the message below.
        shadowOf(app.packageManager).removePackage(CarLinkStandIn.PACKAGE)
        shadowOf(app).checkActivities(true)
        startManualCapture()
        assertEquals(CapturePhase.FAILED, state.phase)
        assertEquals("当前 CarWith 版本没有公开启动入口", state.error)
    }
}
