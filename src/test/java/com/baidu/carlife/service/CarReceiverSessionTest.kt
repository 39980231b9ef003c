/*
 * Runs CarlifeConnectService under Robolectric against CarStandIn and CarLinkStandIn, with shadows
 * for the RFCOMM adapter, Wi-Fi connectivity and network. Each test grants the Bluetooth and
 * nearby Wi-Fi permissions, installs CarLinkStandIn, starts a car, saves settings, then polls the
 * service state through waitFor, which also advances CarLinkStandIn on each round. The first test
 * follows the run from the diagnostic start through resolution, video and audio at the car, and
 * car input reaching the car-link app; the second checks that a run started by the car-link app
 * ends soon after the car leaves. Both stop the service and the car in finally.
 */
package com.baidu.carlife.service

import android.Manifest
import android.os.SystemClock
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.android.ShadowCarNetwork
import stubs.android.ShadowCarRfcommAdapter
import stubs.android.ShadowCarWifiConnectivity
import stubs.car.CarStandIn
import stubs.carlink.CarLinkStandIn

/** Receiver-first projection from the service start, with the car and car-link stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarRfcommAdapter::class, ShadowCarWifiConnectivity::class, ShadowCarNetwork::class])
class CarReceiverSessionTest {
    /**
     * The getter reads the service's state flow on every access, so each check sees the latest
     * value.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val state get() = CarlifeConnectService.state.value

    /**
     * Polls about every 10 ms, advancing CarLinkStandIn by 20 per round, and fails after 60 s of
     * wall time with the current state and the car's last 20 log lines.
     */
    private fun waitFor(what: String, car: CarStandIn, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) {
                throw AssertionError("no $what; state=$state\n" + car.log.takeLast(20).joinToString("\n"))
            }
            CarLinkStandIn.advance(20)
            Thread.sleep(10)
        }
    }

    @Test
    fun carReceivesVideoAndAudioAndItsInputReachesTheCarLinkApp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES)
        CarLinkStandIn.install(app)
        val car = CarStandIn.start(app)
        // Records only phase changes, skipping repeats; the list is copy-on-write because the
        // collector adds to it while the test thread reads it.
        val phases = CopyOnWriteArrayList<CapturePhase>()
        // Unconfined runs the collector without a dispatcher hop, so it subscribes before the
        // settings and start below.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        watcher.launch { CarlifeConnectService.state.collect { if (phases.lastOrNull() != it.phase) phases += it.phase } }
        try {
            ReceiverSettings(name = car.name, address = "02:11:22:33:44:55", receiverAddress = car.address).save(app)
            ProjectionPreferences(useCarMicrophone = true).save(app)
            // The car name and receiver address saved just above come from the running car, so the
            // service can look for that receiver.
            CarlifeConnectService.startDiagnostic(app)
            waitFor("resolution", car) { state.phase == CapturePhase.READY_TO_START_CAR_WITH }
            // drop(1) skips the phase recorded at subscription, before the start; the rest must be
            // exactly waiting for the receiver, then ready to start CarWith.
            assertEquals(listOf(CapturePhase.WAITING_FOR_RECEIVER, CapturePhase.READY_TO_START_CAR_WITH), phases.drop(1))
            // Exactly one pairing and one SAP exchange are expected by this point.
            assertEquals(1 to 1, car.pairings.get() to car.sapDone.get())

            // The app opens the car-link app, which starts the capture; the car connects again.
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // Waits for at least 3 video frames, 10 audible media packets, a timing reply, an
            // authenticated network iAP session and touchReady.
            waitFor("video and audio at the car", car) {
                car.videoFrames.get() >= 3 && (car.audibleAudioPackets["media"]?.get() ?: 0) >= 10 &&
                    car.timingReplies.get() > 0 && car.networkIap?.authenticated == true && state.touchReady
            }
            assertEquals(1280 to 720, car.videoSize)
            assertEquals(0, car.undecodableFrames.get())

            // The down contact must be answered with 200; these coordinates sit on the edges of
            // the 1280 × 720 frame and are expected unchanged at the car-link app.
            assertEquals(200, car.touch(CarStandIn.Contact(3, 639, 719, down = true)))
            car.touch(CarStandIn.Contact(3, 1279, 0, down = false))
            car.key(0x0224)
            val cast = CarLinkStandIn.cast
            waitFor("input at the car-link app", car) { cast.touches.size >= 2 && cast.keys.size >= 2 && cast.microphone.isNotEmpty() }
            assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), cast.touches.map { it.actionMasked })
            // The x,y pairs arrive exactly as sent, so touches are passed on without scaling at
            // this size.
            assertEquals(listOf(639f, 719f, 1279f, 0f), cast.touches.flatMap { listOf(it.x, it.y) })
            // The single key call above is expected to arrive as two key events, both
            // KEYCODE_BACK.
            assertEquals(listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK), cast.keys.map { it.keyCode })
            // Microphone audio reaches the app because useCarMicrophone was saved as true, and its
            // first chunk must be at 16 000 Hz.
            assertEquals(16_000, cast.microphone.first().sampleRate)
            assertEquals(emptyList<String>(), car.failures)
        } finally {
            // Cleanup runs whether or not an assertion failed: stop watching, stop the service,
            // let pending car-link work run, then stop the car.
            watcher.cancel()
            CarlifeConnectService.stopDiagnostic(app)
            CarLinkStandIn.advance(200)
            car.stop()
        }
    }

    @Test
    fun runStartedByTheCarLinkAppEndsWhenTheCarLeaves() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES)
        CarLinkStandIn.install(app)
        val car = CarStandIn.start(app)
        try {
            ReceiverSettings(address = "02:11:22:33:44:55").save(app)
            // The run is started from the car-link side here, not through startDiagnostic.
            CarLinkStandIn.startProjection(app, usbType = 0)
            waitFor("video at the car", car) { car.videoFrames.get() >= 3 }
            // Marks the moment the car is stopped, to bound how long the service takes to give up.
            val left = SystemClock.elapsedRealtime()
            car.stop()
            waitFor("the session to end", car) { state.phase == CapturePhase.FAILED }
            // No reconnect window: the run ends with the car, and the car-link cast stops once.
            assertTrue(SystemClock.elapsedRealtime() - left < 30_000)
            CarLinkStandIn.advance(200)
            // After the run ends, the car-link cast must have been stopped exactly once.
            assertEquals(1, CarLinkStandIn.cast.stopCalls)
        } finally {
            // Runs after any failure as well, stopping the service and the car again.
            CarlifeConnectService.stopDiagnostic(app)
            CarLinkStandIn.advance(200)
            car.stop()
        }
    }
}
