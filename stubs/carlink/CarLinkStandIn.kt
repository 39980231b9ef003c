/*
 * Stand-in for the host program com.miui.carlink (the car-link app, "CarWith"), which is not
 * rebuilt here, plus the one piece of Android that Robolectric leaves out for it: running
 * started services.
 * - Its cast service (CarLinkCastService) is registered for bindService of
 *   com.miui.carlink/com.xiaomi.ucar.carlife.CarlifeConnService.
 * - Its launch activity com.miui.carlink.castfwk.usb.CarlifeAdbActivity is known to the package
 *   manager; when the app opens it, the stand-in starts CarlifeConnectService with the bind extras
 *   (bindPackageName, bindClassName, usb_type), as the real app does. startProjection is the same
 *   start when the car-link app begins projection on its own (usb_type 0).
 * - readiness asks XiaomiPermissionActivity the way the car-link app does (started for a result
 *   by com.miui.carlink).
 * - Started services: Robolectric only records startService/startForegroundService. The runner
 *   hands each recorded start of CarlifeConnectService to one live service instance
 *   (onCreate once, then onStartCommand with rising start ids) and destroys the instance once it
 *   stopped itself, as Android does. It runs from the main looper every 10 ms of looper time.
 * Entry: CarLinkStandIn.install(app). SurfaceEncoder (the device encoder) is installed with it.
 */
package stubs.carlink

import android.app.Application
import android.app.Instrumentation
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import com.baidu.carlife.mix.xiaomi.XiaomiPermissionActivity
import com.baidu.carlife.service.CarlifeConnectService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

object CarLinkStandIn {
    const val PACKAGE = "com.miui.carlink"
    val CAST_SERVICE = ComponentName(PACKAGE, "com.xiaomi.ucar.carlife.CarlifeConnService")
    val LAUNCH_ACTIVITY = ComponentName(PACKAGE, "com.miui.carlink.castfwk.usb.CarlifeAdbActivity")

    /** The cast service the app binds; it records what reaches its listeners. */
    lateinit var cast: CarLinkCastService
        private set

    /** The usb_type the launch activity passes on when it starts the service. */
    var launchUsbType = 0

    /** How often the launch activity was opened. */
    var launches = 0
        private set

    private lateinit var app: Application
    private var monitor: Instrumentation.ActivityMonitor? = null
    private var controller: ServiceController<CarlifeConnectService>? = null
    private var startId = 0
    private var generation = 0

    /** The running CarlifeConnectService instance, if any. */
    val service: CarlifeConnectService?
        get() = controller?.get()

    fun install(app: Application) {
        this.app = app
        cast = CarLinkCastService(app)
        launches = 0
        launchUsbType = 0
        controller = null
        startId = 0
        SurfaceEncoder.install()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(CAST_SERVICE), CAST_SERVICE, cast
        )
        val application = ApplicationInfo().apply { packageName = PACKAGE }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = application
            activities = arrayOf(ActivityInfo().apply {
                packageName = PACKAGE
                name = LAUNCH_ACTIVITY.className
                exported = true
                applicationInfo = application
            })
            services = arrayOf(ServiceInfo().apply {
                packageName = PACKAGE
                name = CAST_SERVICE.className
                exported = true
                applicationInfo = application
            })
        })
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        monitor?.let { runCatching { instrumentation.removeMonitor(it) } }
        monitor = object : Instrumentation.ActivityMonitor() {
            override fun onStartActivity(intent: Intent): Instrumentation.ActivityResult? {
                if (intent.component == LAUNCH_ACTIVITY) {
                    Handler(Looper.getMainLooper()).post {
                        launches++
                        startProjection(app, launchUsbType)
                    }
                }
                return null
            }
        }.also(instrumentation::addMonitor)
        val run = ++generation
        val main = Handler(Looper.getMainLooper())
        main.post(object : Runnable {
            override fun run() {
                if (run != generation) return
                runStartedServices()
                main.postDelayed(this, 10)
            }
        })
    }

    /** The start the car-link app sends to CarlifeConnectService. */
    fun startProjection(context: Context, usbType: Int = 0) {
        context.startForegroundService(
            Intent().setComponent(ComponentName(context.packageName, CarlifeConnectService::class.java.name))
                .putExtra("bindPackageName", CAST_SERVICE.packageName)
                .putExtra("bindClassName", CAST_SERVICE.className)
                .putExtra("usb_type", usbType)
        )
    }

    /** XiaomiPermissionActivity's answer to the car-link app's readiness check (a result code). */
    fun readiness(callingPackage: String = PACKAGE): Int {
        val controller = Robolectric.buildActivity(XiaomiPermissionActivity::class.java)
        shadowOf(controller.get()).setCallingPackage(callingPackage)
        controller.create()
        return shadowOf(controller.get()).resultCode
    }

    /** Hands recorded starts of CarlifeConnectService to the service, as Android would. */
    fun runStartedServices() {
        val shadowApp = shadowOf(app)
        stopIfStopped()
        while (true) {
            val next = shadowApp.peekNextStartedService() ?: break
            // Robolectric also records bindService intents here; those of the cast service are
            // the host's own.
            if (next.component == CAST_SERVICE) {
                shadowApp.nextStartedService
                continue
            }
            if (next.component?.className != CarlifeConnectService::class.java.name) break
            shadowApp.nextStartedService
            val running = controller ?: Robolectric.buildService(CarlifeConnectService::class.java, next).create()
            controller = running
            running.withIntent(next).startCommand(0, ++startId)
            stopIfStopped()
        }
    }

    private fun stopIfStopped() {
        val running = controller ?: return
        if (shadowOf(running.get()).isStoppedBySelf) {
            controller = null
            running.destroy()
        }
    }

    /**
     * Advances the looper clock by [ms] in steps of [stepMs], letting the main looper and every
     * background looper (the service's worker, the cast host, coroutine threads) catch up.
     */
    fun advance(ms: Long, stepMs: Long = 10) {
        var left = ms
        do {
            val step = minOf(stepMs, left)
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(2)
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
                .forEach { runCatching { shadowOf(it).idle() } }
            ShadowLooper.idleMainLooper()
            left -= step
        } while (left > 0)
    }
}
