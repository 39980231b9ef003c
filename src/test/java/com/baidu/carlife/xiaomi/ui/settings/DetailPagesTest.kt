package com.baidu.carlife.xiaomi.ui.settings

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.baidu.carlife.xiaomi.MainActivity
import com.baidu.carlife.xiaomi.click
import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog
import com.baidu.carlife.xiaomi.passStartupNotices
import com.baidu.carlife.xiaomi.semanticsNodes
import com.baidu.carlife.xiaomi.texts
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import stubs.car.CarStandIn
import stubs.media.MediaStoreDownloads
import stubs.release.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class DetailPagesTest {
    /**
     * Each call builds, creates and resumes a new MainActivity, so a title passed here must be an
     * entry reachable from the settings tab.
     */
    private fun openPage(title: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .apply { passStartupNotices(); click("设置"); click(title) }

    /** Work off the main thread (log reads, exports, release checks) needs real time as well. */
    private fun ComponentActivity.awaitText(part: String) {
        // Polls at most 100 times at 50 ms intervals, which gives a text about five seconds to
        // appear. The check comes before the sleep, so a text already shown returns at once;
        // otherwise the failure lists every text on screen.
        repeat(100) { if (texts().any { part in it }) return; Thread.sleep(50) }
        throw AssertionError("no \"$part\" in ${texts()}")
    }

    /**
     * Gives the data URI string of the next intent the activity started, or null when none was
     * started. Each call takes one intent off the shadow's queue, so two taps are read by two
     * calls in the same order.
     */
    private fun ComponentActivity.openedUri() = shadowOf(this).nextStartedActivity?.dataString

    @Test
    fun logPageListsRefreshesExportsAndShares() {
        MediaStoreDownloads.install()
        ProjectionLog.event("日志页测试 · 第一条")
        val app = openPage("投屏日志")
        app.awaitText("日志页测试 · 第一条")
        ProjectionLog.event("日志页测试 · 第二条")
        app.click("刷新")
        // The second event is logged after the page first read the log, so it can only appear once
        // the refresh rereads it.
        app.awaitText("日志页测试 · 第二条")

        app.click("导出日志")
        app.awaitText("已导出到「Download/CarNat」")
        // A second export replaces the first under the same name; the button reads 导出日志 again when done.
        app.click("导出日志")
        app.awaitText("导出日志")
        val folder = File(Environment.getExternalStorageDirectory(), "Download/CarNat")
        assertEquals(listOf("CarNat-log.txt"), folder.list()!!.toList())
        // Checking the content shows the export holds the log as it stood at export time,
        // including the event logged after the page opened.
        assertTrue(File(folder, "CarNat-log.txt").readText().contains("日志页测试 · 第二条"))

        app.click("分享日志")
        // Sharing goes through a chooser. The wrapped intent must stream exactly the URI that the
        // last export stored under latest in the log_exports preferences.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("分享投屏日志", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val exported = app.getSharedPreferences("log_exports", 0).getString("latest", null)
        assertEquals(Uri.parse(exported), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        app.onBackPressedDispatcher.onBackPressed()
        // Back leaves the log page for the settings list, which is identified here by its
        // connection-mode entry.
        assertTrue(app.texts().contains("连接方式"))
    }

    @Test
    fun abnormalExitLeavesAReportButTheExpectedCarWithRestartDoesNot() {
        MediaStoreDownloads.install()
        val app = RuntimeEnvironment.getApplication()
        val report = File(Environment.getExternalStorageDirectory(), "Download/CarNat/CarNat-last-exit.txt")
        // Registers a fake exit record with the ActivityManager shadow for this package, so
        // collectExit can look it up by pid.
        fun exit(pid: Int, reason: Int) = shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setPid(pid).setReason(reason).setTimestamp(5_000).build()
        )
        exit(101, ApplicationExitInfo.REASON_USER_REQUESTED)
        ProjectionLog.collectExit(app, 101, started = 1_000, expectedRestartAt = 4_000)
        // The no-report case must run first: the report is checked only by whether the file
        // exists, so the crash step would otherwise mask it.
        assertFalse(report.exists())
        exit(102, ApplicationExitInfo.REASON_CRASH)
        ProjectionLog.collectExit(app, 102, started = 1_000, expectedRestartAt = 0)
        assertTrue(report.readText().contains("上次进程异常退出 · 应用崩溃"))
    }

    @Test
    fun aboutPageShowsVersionAndOpensRepositories() {
        val app = openPage("关于")
        assertTrue(app.texts().containsAll(listOf("CarNat", "版本 1.1", "GitHub", "Gitee")))
        // Each tap must start exactly one intent, and openedUri consumes it before the next tap.
        app.click("GitHub")
        assertEquals("https://github.com/example-user/CarNat", app.openedUri())
        app.click("Gitee")
        assertEquals("https://gitee.com/example-user/CarNat", app.openedUri())
    }

    @Test
    fun updateCheckOffersHighestStableReleaseKnowsUpToDateAndReportsNotFound() {
        ReleaseServer.start()
        try {
            val app = openPage("软件更新")
            assertTrue(app.texts().contains("当前版本 1.1"))
            // GitHub's list also holds a draft, a prerelease, an unversioned tag and v1.9.0 after v1.10.0.
            app.click("检查更新")
            app.awaitText("发现新版本 v1.10.0")
            // The release notes of the offered version are expected on screen along with its tag.
            app.awaitText("自定义视频码率")
            app.click("打开发行页")
            assertEquals("https://github.com/example-user/CarNat/releases/tag/v1.10.0", app.openedUri())

            // After switching to Gitee the check reports that the app is up to date while naming
            // v1.1, which equals the current version, so an equal version does not count as an
            // update.
            app.click("Gitee")
            app.click("检查更新")
            app.awaitText("已是最新版本 Gitee v1.1")

            // Every request now fails with 404, and the page must show its retry-or-switch message
            // rather than a result.
            ReleaseServer.status = 404
            app.click("检查更新")
            app.awaitText("无法访问更新源，请重试或切换更新源。")

            // Leaving the page and coming back checks that the chosen source persists: the node
            // marked Selected must be the one whose text is Gitee.
            app.onBackPressedDispatcher.onBackPressed()
            app.click("软件更新")
            val selected = semanticsNodes().filter { it.config.getOrNull(SemanticsProperties.Selected) == true }
            assertTrue(selected.any { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == "Gitee" } })
        } finally {
            ReleaseServer.stop()
        }
    }

    @Test
    fun developerPagePairsWithTheCarsReceiver() {
        val car = CarStandIn.start(RuntimeEnvironment.getApplication(), pin = "3939")
        try {
            val app = openPage("开发者选项")
            app.type("CarPlay 配对 PIN", "3939")
            app.type("接收端 IP 或域名", car.host)
            app.type("端口", car.port.toString())
            app.click("验证接收端配对")
            app.awaitText("接收端身份验证通过")
            assertEquals(1, car.pairings.get())
        } finally {
            car.close()
        }
    }
}
