/*
 * Collects diagnostic events for the projection feature into a buffer and can export that buffer
 * as a text file in Downloads. `initialize` must run first: until it sets `buffer`, `event`,
 * `stage` and `failure` do nothing and `snapshot` returns an empty string. Each launch saves its
 * pid and start time in preferences. The next launch reads them back, asks the system why that
 * process ended, and exports a backup automatically when the exit was abnormal. A restart marker
 * written by `expectCarWithRestart` lets `collectExit` treat a user-requested kill shortly after
 * launching CarWith as expected.
 */
package com.baidu.carlife.xiaomi.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Process
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.net.toUri
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ProjectionLog {
    private const val TAG = "CarNatLog"
    /**
     * Volatile so that threads calling `event` see the buffer once `initialize` has published it.
     */
    @Volatile private var buffer: ProjectionLogBuffer? = null
    private val exportLock = Any()

    @Synchronized
    fun initialize(context: Context) {
        // Repeat calls return here, so the crash handler and the preference update happen only
        // once per process.
        if (buffer != null) return
        val storage = RollingLogFiles(File(context.noBackupFilesDir, "projection-logs"))
        // A single daemon thread writes entries one at a time and never keeps the process alive by
        // itself.
        val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "CarNat log writer").apply { isDaemon = true }
        }
        val owned = ProjectionLogBuffer(storage, executor) { error ->
            Log.w(TAG, "Could not write projection log", error)
        }
        buffer = owned

        // The previous run's values must be read before the edit below overwrites them. The
        // synchronous `commit` stores the new pid even if the process dies soon after.
        val procs = context.getSharedPreferences("log_process", Context.MODE_PRIVATE)
        val previousPid = procs.getInt("pid", 0)
        val previousStart = procs.getLong("started", 0)
        // The marker is removed on every start, so it only applies to the launch that directly
        // follows it.
        val expectedRestartAt = procs.getLong("carwith_restart_at", 0)
        procs.edit()
            .putInt("pid", Process.myPid())
            .putLong("started", System.currentTimeMillis())
            .remove("carwith_restart_at")
            .commit()

        // The existing handler is captured before replacing it so that the chain continues.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // 先写入致命异常，再交给原有的处理器。
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val message = describeFailure("未捕获异常", error)
                // Logcat gets at most 2,000 characters. The full text goes to `tryWriteCrash`
                // before the process ends.
                Log.e(TAG, message.take(2_000))
                owned.tryWriteCrash(message)
            } finally {
                // Runs in `finally`, so the original handler still receives the crash even when
                // logging throws.
                previous?.uncaughtException(thread, error)
            }
        }

        CoroutineScope(Dispatchers.IO).launch {
            val version = try {
                @Suppress("DEPRECATION")
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                "${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})"
            } catch (_: Throwable) { "未知" }
            event("进程启动 · pid=${Process.myPid()} · CarNat $version · Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}")
            // Exit history requires API 30. A stored pid of 0 means no earlier run was recorded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && previousPid != 0) {
                // Any failure here, including one from the automatic export, is only logged as a
                // warning.
                runCatching { collectExit(context, previousPid, previousStart, expectedRestartAt) }
                    .onFailure { Log.w(TAG, "Could not collect process exit", it) }
            }
        }
    }

    /** 记录即将启动 CarWith，用于识别随后预期中的组件重启。 */
    fun expectCarWithRestart(context: Context) {
        event("请求启动 CarWith，组件可能被系统强停后重新拉起")
        // Uses `commit` rather than `apply`, so the timestamp is on disk before CarWith is
        // launched and this process may be stopped.
        context.getSharedPreferences("log_process", Context.MODE_PRIVATE)
            .edit().putLong("carwith_restart_at", System.currentTimeMillis()).commit()
    }

    /** 去除消息中会变化的尾部细节，使同类阶段消息保持一致。 */
    fun stage(message: String) {
        // A message with one of these prefixes is replaced by fixed text, whatever its trailing
        // detail, so repeated stages read the same.
        val stable = when {
            message.startsWith("正在等待配对设备") -> "正在等待已配对的车机蓝牙连接"
            message.startsWith("已收到 CarPlay 网络端点") -> "已收到 CarPlay 网络端点"
            message.startsWith("已收到 iAP2 接收端身份") -> "已收到 iAP2 接收端身份"
            message.startsWith("主屏视频 TCP 已连接") -> "主屏视频 TCP 已连接，RECORD 已确认"
            else -> message
        }
        event(stable)
    }

    /** 记录阶段、直接原因以及每一层异常的代表栈帧。 */
    fun failure(stage: String, error: Throwable) = event(describeFailure(stage, error))

    /**
     * Walks at most four levels of the cause chain. The top level gets 8 stack frames and each
     * cause gets 3. A null cause ends the output, and a cause that points to itself is not
     * repeated.
     */
    private fun describeFailure(stage: String, error: Throwable): String =
        buildString {
            append(stage.take(2_000))
            var current: Throwable? = error
            repeat(4) { depth ->
                val item = current ?: return@repeat
                append(if (depth == 0) " · " else "\n  caused by ")
                append(item.javaClass.simpleName)
                failureReason(item)?.let { append(" · ").append(it) }
                item.stackTrace.asSequence().take(if (depth == 0) 8 else 3).forEach {
                    append("\n  at ").append(it)
                }
                current = item.cause.takeIf { it !== item }
            }
        }

    /**
     * Matched against the simple class name with any nested part removed, so
     * `carplay.RtspControl$Reader` counts as `RtspControl`.
     */
    private val protocolOrigins = setOf(
        "Iap2LinkProbe", "MfiSap", "MfiTrust", "CarPlayPairing",
        "PairingTlv", "CarPlayReceiverProbe", "CarPlayScreenProbe",
        "CarPlayDisplay", "CarPlayTouchEvents", "CarPlayPlist",
        "ReceiverWifi", "ReceiverWifiRequest", "RtspControl", "BluetoothReceiverProbe",
    )
    /**
     * Finds a status code from 100 to 599 placed up to 12 non-digit characters after "RTSP". For
     * example, "RTSP reply 454" gives "RTSP 454".
     */
    private val rtspCode = Regex("""RTSP[^0-9]{0,12}([1-5][0-9]{2})""")

    /** 项目协议发起点抛出的协议异常保留原消息；其余异常只给出简短原因，不整段复制任意 IOException 的细节。 */
    private fun failureReason(error: Throwable): String? {
        val message = error.message.orEmpty().take(250)
        val origin = error.stackTrace.firstOrNull()?.className.orEmpty()
        // Returns the raw message only for a ProtocolException, an EOFException or a plain
        // IOException (not a subclass) thrown directly from one of the listed carplay classes.
        if (origin.startsWith("com.baidu.carlife.xiaomi.carplay.") &&
            origin.removePrefix("com.baidu.carlife.xiaomi.carplay.").substringBefore('$') in protocolOrigins &&
            (error is ProtocolException || error is EOFException ||
                error.javaClass == IOException::class.java)
        ) return message
        // Everything else maps to a short fixed phrase. An EOFException from another origin ends
        // up here. If nothing matches, the result is null and no reason is appended.
        return when {
            error is SocketTimeoutException -> "套接字等待超时"
            error is ConnectException -> "无法建立 TCP 连接"
            error is UnknownHostException -> "无法解析接收端地址"
            error is EOFException -> "对端在消息收完前关闭了连接"
            error is SecurityException -> "系统或远程服务拒绝访问"
            message == "Connection reset" || message == "Connection reset by peer" -> "对端重置 TCP 连接"
            message == "Try again" -> "系统返回 EAGAIN，操作未在等待窗口内完成"
            message == "Broken pipe" -> "发送时对端已关闭连接"
            else -> rtspCode.find(message)?.groupValues?.getOrNull(1)?.let { "RTSP $it" }
        }
    }

    /** 记录一条关键事件；调用方只做内存入队，不承担文件 I/O。 */
    fun event(message: String) {
        buffer?.enqueue(message)
    }

    /** 读取当前缓冲的日志内容。 */
    fun snapshot(): String = buffer?.snapshot().orEmpty()

    /** 读取系统记录的上次进程退出原因。 */
    fun collectExit(
        context: Context,
        pid: Int,
        started: Long,
        expectedRestartAt: Long,
    ) {
        val manager = context.getSystemService(ActivityManager::class.java)
        // Asks for up to five exit records for the old pid. Only a record dated at or after that
        // process's start is used, and none means nothing is logged.
        val exit = manager.getHistoricalProcessExitReasons(context.packageName, pid, 5)
            .firstOrNull { it.timestamp >= started } ?: return
        // Example: marker at 1,000 ms and exit at 6,000 ms gives 5,000, which is in range. A
        // missing marker (0) is far outside the window.
        val deliberateRestart = exit.reason == ApplicationExitInfo.REASON_USER_REQUESTED &&
            (exit.timestamp - expectedRestartAt) in 0..10_000
        if (deliberateRestart) {
            event("CarWith 启动后的预期组件重启")
            return
        }
        val message = when (exit.reason) {
            ApplicationExitInfo.REASON_LOW_MEMORY -> "系统内存不足"
            ApplicationExitInfo.REASON_SIGNALED -> "进程被信号终止"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "进程初始化失败"
            ApplicationExitInfo.REASON_CRASH -> "应用崩溃"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "原生崩溃"
            ApplicationExitInfo.REASON_ANR -> "应用无响应"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "资源使用过多"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "依赖进程终止"
            ApplicationExitInfo.REASON_UNKNOWN -> "原因未知"
            else -> return
        }
        event("上次进程异常退出 · $message · 系统原因码 ${exit.reason} · 状态 ${exit.status}")
        export(context, true)
    }

    /** 将日志缓冲导出到下载目录；自动导出用于异常退出后的备份。 */
    fun export(context: Context, automatic: Boolean = false): Uri = synchronized(exportLock) {
        val registry = context.getSharedPreferences("log_exports", Context.MODE_PRIVATE)
        // Automatic and manual exports each keep their own latest file and registry slot.
        val key = if (automatic) "last_exit" else "latest"
        val fileName = if (automatic) "CarNat-last-exit.txt" else "CarNat-log.txt"
        val resolver = context.contentResolver
        val relativePath = "${Environment.DIRECTORY_DOWNLOADS}/CarNat/"
        val previous = registry.getString(key, null)?.toUri()
        val candidate = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // The row stays pending, so it is hidden from other apps until the contents are
            // written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }) ?: throw IOException("无法创建日志文件")
        try {
            // A null stream throws. `use` closes the writer before the row is published.
            resolver.openOutputStream(candidate)?.bufferedWriter()
                ?.use { writer ->
                    writer.write("CarNat · Android API ${Build.VERSION.SDK_INT}\n")
                    writer.write(snapshot())
                } ?: throw IOException("无法写入日志文件")
            val published = resolver.update(candidate, ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }, null, null)
            if (published == 0) {
                throw IOException("无法发布导出的日志文件")
            }
        } catch (error: Exception) {
            // Removes the partial row and rethrows the original error.
            runCatching { resolver.delete(candidate, null, null) }
            throw error
        }
        // The new URI is recorded before the old file is touched. If recording fails, the new file
        // is deleted so that no untracked export remains.
        if (!registry.edit().putString(key, candidate.toString()).commit()) {
            runCatching { resolver.delete(candidate, null, null) }
            throw IOException("无法记住导出的日志文件")
        }
        // 先记住新文件，再清理旧版本；清理失败只留下一份过期的诊断文件。
        if (previous != null && previous != candidate) {
            runCatching {
                // The stored URI is deleted only if it still resolves to a row in this same
                // folder. A missing row or a failed query counts as not owned.
                val previousStillOwned = resolver.query(
                    previous,
                    arrayOf(MediaStore.MediaColumns.RELATIVE_PATH),
                    null,
                    null,
                    null,
                )
                    ?.use { it.moveToFirst() && it.getString(0) == relativePath }
                    ?: false
                if (previousStillOwned) {
                    resolver.delete(previous, null, null)
                }
            }
        }
        // Asks again for the plain file name now that the older copy may be gone. Failures are
        // ignored.
        runCatching {
            resolver.update(
                candidate,
                ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, fileName) },
                null,
                null,
            )
        }
        // The returned URI is the new file, which is also the one now stored under `key`.
        candidate
    }
}
