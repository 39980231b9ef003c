// Launcher for build/start-app (not app code, not a test of it): starts the app under Robolectric
// the way Android does (the Application from the manifest, then the activity the package manager
// resolves as the launcher) with the stand-ins in place: the car-link app, the car and the release
// API. It taps the texts given in -Dclicks=a,b,… in order, prints the texts of each screen and saves
// a screenshot of the last one to target/app-start.png.
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import com.baidu.carlife.xiaomi.click
import com.baidu.carlife.xiaomi.texts
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.android.ShadowCarNetwork
import stubs.android.ShadowCarRfcommAdapter
import stubs.android.ShadowCarWifiConnectivity
import stubs.car.CarStandIn
import stubs.carlink.CarLinkStandIn
import stubs.carlink.SurfaceEncoder
import stubs.release.ReleaseServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowCarRfcommAdapter::class, ShadowCarWifiConnectivity::class, ShadowCarNetwork::class, SurfaceEncoder::class])
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        CarLinkStandIn.install(app)
        ReleaseServer.start()
        val car = CarStandIn.start(app)
        try {
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no launcher activity in the manifest")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(launch.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, launch).setup().get() as ComponentActivity
            show(activity, "start")
            for (text in System.getProperty("clicks").orEmpty().split(',').filter { it.isNotBlank() }) {
                activity.click(text.trim())
                show(activity, "after tapping \"${text.trim()}\"")
            }
            screenshot(activity, File("target/app-start.png"))
        } finally {
            car.stop()
            ReleaseServer.stop()
        }
    }

    private fun show(activity: ComponentActivity, step: String) {
        println("---- screen ($step) ----")
        activity.texts().forEach { println(it) }
    }

    /** Draws every window (the activity and any dialog) over one bitmap, each at its place. */
    private fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val wm = WindowManagerGlobal.getInstance()
        for (name in wm.viewRootNames) {
            val view = wm.getRootView(name) ?: continue
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
