/*
 * Runs one screen-projection attempt at a time as a foreground service. A start first brings up
 * the receiver link, either directly or after handing a display size to the cast service through a
 * short-lived launch ticket in shared preferences. A CaptureSession then binds that cast service,
 * gives it the input surface of an AVC encoder, and passes encoded frames to CarWithVideoFeed.
 * Status is kept in the companion's mutableState flow, which drives the notification and is read
 * by other code through state. Commands arrive as intents whose actions are per-process random
 * tokens. Session work runs on a worker HandlerThread, while service fields change on the main
 * thread; remote touch, key and microphone input reach the live session through static sinks that
 * it clears when it finishes.
 */
package com.baidu.carlife.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.Icon
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import com.baidu.carlife.mixing.CastConfig
import com.baidu.carlife.mixing.aidl.ICarLifeCastManager
import com.baidu.carlife.mixing.aidl.IRemoteAudioListener
import com.baidu.carlife.mixing.aidl.IRemoteKeyListener
import com.baidu.carlife.mixing.aidl.IRemoteTouchListener
import com.baidu.carlife.xiaomi.MainActivity
import com.baidu.carlife.xiaomi.R
import com.baidu.carlife.xiaomi.carplay.AvcPayload
import com.baidu.carlife.xiaomi.carplay.BluetoothReceiverProbe
import com.baidu.carlife.xiaomi.carplay.CarPlayResolution
import com.baidu.carlife.xiaomi.carplay.CarWithVideoFeed
import com.baidu.carlife.xiaomi.carplay.ConnectionMode
import com.baidu.carlife.xiaomi.carplay.ProjectionConnectionStatus
import com.baidu.carlife.xiaomi.carplay.ProjectionLinkStatus
import com.baidu.carlife.xiaomi.carplay.ProjectionPreferences
import com.baidu.carlife.xiaomi.carplay.ReceiverDiagnostics
import com.baidu.carlife.xiaomi.carplay.ReceiverSettings
import com.baidu.carlife.xiaomi.carplay.connectionStatus
import com.baidu.carlife.xiaomi.carplay.missingReceiverPermissions
import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Stays in the foreground while an attempt runs and stops itself when a session ends, or when it
 * receives a start request that it ignores while idle.
 */
class CarlifeConnectService : Service() {
    /**
     * A plain Binder with no interface: a bound client gets a live IBinder but no methods of this
     * service to call.
     */
    private val entryBinder = Binder()
    private val main = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failing child, such as the receiver task or its timeout, from
     * cancelling the status collector or the other children. Dispatchers.Main runs them on the
     * same thread as onStartCommand, so they can touch the service's fields without locks.
     * Cancelled in onDestroy.
     */
    internal val projectionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Posted on the main handler by prepareCarWithLaunch; beginCapture and stopReceiver remove it,
     * so it only fires when the launch never reached capture.
     */
    private val armTimeout = Runnable { checkArmTimeout() }
    private lateinit var thread: HandlerThread
    /**
     * Handler on the capture thread; it is created in onCreate, so nothing may post to it before
     * then.
     */
    internal lateinit var worker: Handler
    /**
     * Read and written only inside worker.post blocks, so the session seen here is always the one
     * that the last queued worker task installed.
     */
    private var session: CaptureSession? = null
    /**
     * The timeout coroutine in startReceiver compares against this reference by identity to tell
     * whether its attempt is still the current one.
     */
    internal var receiverProbe: BluetoothReceiverProbe? = null
    private var receiverJob: Job? = null
    /**
     * Set whenever startProjectionForeground posts the notification, and reset to null when the
     * stop path removes the foreground notification.
     */
    internal var lastNotificationStatus: ProjectionConnectionStatus? = null
    /**
     * True from a stop intent until the worker has finished the old session and the main thread
     * has run its follow-up; start and automatic intents are ignored in that window.
     */
    internal var stopping = false

    override fun onCreate() {
        super.onCreate()
        // A separate looper keeps binder callbacks, MediaCodec callbacks and session teardown off
        // the main thread.
        thread = HandlerThread("CarWith capture").apply { start() }
        worker = Handler(thread.looper)
        // The collector runs on the main thread for as long as projectionScope lives and sees
        // every status change made anywhere in the process.
        projectionScope.launch {
            state.collect(CarlifeConnectServiceStatusCollector(this@CarlifeConnectService))
        }
    }

    override fun onBind(intent: Intent): IBinder = entryBinder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop path. The immediate update marks only the phases before binding as STOPPED; a bound
        // session keeps its phase until the worker finishes it.
        if (intent?.action == stopToken) {
            ProjectionLog.event("用户停止投屏")
            clearLaunchTicket(this)
            stopping = true
            // Runs before the worker hop, so the probe and receiver job are dropped at once and a
            // pending receiver timeout finds a different probe and does nothing.
            stopReceiver()
            mutableState.update { status ->
                if (status.phase == CapturePhase.READY_TO_START_CAR_WITH || status.phase == CapturePhase.ARMED || status.phase == CapturePhase.WAITING_FOR_RECEIVER) {
                    status.copy(
                        phase = CapturePhase.STOPPED,
                        detail = null
                    )
                } else status
            }
            // Finishes the session on the worker, then returns to main. Clearing stopping only
            // there means a new start cannot create a session while the old one is still tearing
            // down.
            worker.post {
                session?.finish()
                session = null
                main.post {
                    stopping = false
                    mutableState.update {
                        // Set to STOPPED regardless of what releaseCapture left, which includes
                        // FAILED.
                        it.copy(phase = CapturePhase.STOPPED, detail = null, touchReady = false)
                    }
                    // stopSelfResult returns false when a newer start command arrived after this
                    // one. In that case the notification stays for the attempt that command began.
                    if (stopSelfResult(startId)) {
                        lastNotificationStatus = null
                        stopForeground(STOP_FOREGROUND_REMOVE)
                    }
                }
            }
            return START_NOT_STICKY
        }
        // Manual start. It is ignored while stopping or while a status is already active, so
        // repeated taps cannot stack sessions.
        if (intent?.action == diagnosticToken) {
            if (!stopping && !mutableState.value.active) {
                clearLaunchTicket(this)
                ProjectionLog.event("用户开始投屏")
                // Replaces the whole status instead of copying, so errors and counters from an
                // earlier attempt do not carry over.
                mutableState.value = CaptureStatus(phase = CapturePhase.WAITING_FOR_RECEIVER)
                // startDiagnostic uses startForegroundService on API 26 and later, so this path
                // must enter the foreground promptly.
                startProjectionForeground()
                val capture = CaptureSession()
                // This session is not bound yet; it only gives failure reports from startReceiver
                // a target until beginCapture installs its own.
                worker.post { session = capture }
                // With a manual display mode, the resolution is already known, so the launch is
                // armed at once. Otherwise the receiver is started with a null resolution and
                // carWithPrimary false, which puts it in read-only mode to learn the size first.
                val resolution = ProjectionPreferences.load(this).manualDisplayMode
                if (resolution != null) {
                    ProjectionLog.event("手动分辨率和帧率，跳过车机预连接")
                    Log.i(TAG, "Using a manual display mode; starting CarWith before the receiver connection")
                    prepareCarWithLaunch(resolution)
                } else startReceiver(capture, null, false)
            }
            return START_NOT_STICKY
        }
        // A launch failure report counts only while the phase is ARMED; in any other phase it is
        // dropped.
        if (intent?.action == launchFailedToken) {
            if (mutableState.value.phase == CapturePhase.ARMED) failCarWithStartup(
                intent?.getStringExtra("error") ?: "无法打开 CarWith"
            )
            return START_NOT_STICKY
        }
        // A start is treated as coming from the cast service when its bind package and class
        // extras both match CAR_WITH_SERVICE.
        val automaticIntent = intent != null &&
            intent.getStringExtra("bindPackageName") == CAR_WITH_SERVICE.packageName &&
            intent.getStringExtra("bindClassName") == CAR_WITH_SERVICE.className
        val phase = mutableState.value.phase
        // -1 when the intent is null or carries no usb_type extra.
        val usbType = intent?.getIntExtra("usb_type", -1) ?: -1
        // Hotspot start. It requires usb_type 0, an idle status, no pending stop, API 33 or later,
        // and the CAR_WITH connection mode. The receiver starts with carWithPrimary true, which
        // waives the receiver settings check and turns off read-only mode.
        if (automaticIntent && usbType == 0 && !phase.isActive && !stopping && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ConnectionMode.load(this) == ConnectionMode.CAR_WITH) {
            ProjectionLog.event("CarWith 发起车辆热点连接")
            mutableState.value = CaptureStatus(CapturePhase.WAITING_FOR_RECEIVER, connectionType = usbType)
            startProjectionForeground()
            // Uses the configured bitrate, whereas the manual start at 130 keeps the 4000 kbps
            // default.
            val capture = CaptureSession(ProjectionPreferences.load(this).videoBitrateKbps)
            worker.post { session = capture }
            startReceiver(capture, null, true)
            return START_NOT_STICKY
        }
        // The ticket is looked at only for automatic starts while ARMED or idle.
        // consumeLaunchTicket clears it on success, so a second start finds nothing.
        val ticketResolution =
            if (automaticIntent && !stopping && (phase == CapturePhase.ARMED || !phase.isActive)) consumeLaunchTicket(this) else null
        // Without a usable ticket, an idle service still calls startForeground before stopping. A
        // dropped start made through startForegroundService is still answered with a foreground
        // call.
        if (intent != null && ticketResolution != null) {
            startProjectionForeground()
            ProjectionLog.event("CarWith 启动组件 · usb_type=$usbType")
            Log.i(TAG, "CarLife start received, usb_type=$usbType")
            beginCapture(usbType, ticketResolution)
        } else if (!mutableState.value.active) {
            startProjectionForeground()
            stopSelfResult(startId)
        }
        return START_NOT_STICKY
    }

    /**
     * Stores the size in the companion's launchResolution so claimCarWithLaunch can write it into
     * the ticket, and gives the whole launch 90 s before checkArmTimeout fails it.
     */
    internal fun prepareCarWithLaunch(resolution: CarPlayResolution) {
        ProjectionLog.event("投屏参数已就绪 · ${resolution.width}×${resolution.height} / ${resolution.frameRate} fps")
        launchResolution = resolution
        main.postDelayed(armTimeout, CAR_WITH_START_TIMEOUT_MS)
        mutableState.update {
            it.copy(
                phase = CapturePhase.READY_TO_START_CAR_WITH,
                detail = "投屏参数已就绪，正在准备启动 CarWith"
            )
        }
    }

    /**
     * Fails the launch only if it is still waiting to open or still ARMED after 90 s. Any later
     * phase means capture began, and the runnable would already have been removed.
     */
    private fun checkArmTimeout() {
        when (mutableState.value.phase) {
            CapturePhase.READY_TO_START_CAR_WITH -> failCarWithStartup("等待打开 CarWith 超时")
            CapturePhase.ARMED -> failCarWithStartup("CarWith 未启动 CarLife 组件")
            else -> Unit
        }
    }

    /**
     * Takes the ticket's resolution through the user's preferences to get the encoder's display
     * mode. It then cancels the arm timeout and starts the receiver with that mode, not in
     * read-only mode.
     */
    private fun beginCapture(connectionType: Int, resolution: CarPlayResolution) {
        val preferences = ProjectionPreferences.load(this)
        val displayMode = preferences.applyTo(resolution)
        val capture = CaptureSession(preferences.videoBitrateKbps)
        main.removeCallbacks(armTimeout)
        mutableState.update {
            it.copy(connectionType = connectionType)
        }
        bindCapture(capture, displayMode)
        startReceiver(capture, displayMode, false)
    }

    /**
     * Checks the receiver's preconditions, then launches the connection task and its timeout on
     * projectionScope. stopReceiver tears both down.
     */
    private fun startReceiver(capture: CaptureSession, initialResolution: CarPlayResolution?, carWithPrimary: Boolean) {
        // With no fixed resolution and no CarWith-initiated start, the session only reads the
        // receiver's resolution for the CarWith launch.
        val readResolutionOnly = initialResolution == null && !carWithPrimary
        val preferences = ProjectionPreferences.load(this)
        val receiver = ReceiverSettings.load(this)
        val bluetoothManager = getSystemService(BluetoothManager::class.java)
        val bluetooth = bluetoothManager?.adapter
        val missingPermissions = missingReceiverPermissions(this)
        // Because && binds tighter than ||, valid receiver settings are required only when the
        // cast service did not start the connection. A Bluetooth adapter and the receiver
        // permissions are always required.
        if (!carWithPrimary && !receiver.valid || bluetooth == null || missingPermissions.isNotEmpty()) {
            ProjectionLog.event("接收端前置检查失败 · settingsValid=${receiver.valid} adapterPresent=${bluetooth != null} missingPermissions=${missingPermissions.contentToString()}")
            // The failure goes through the session on the worker; fail marks the status FAILED,
            // finishes the session and stops the service.
            worker.post { capture.fail("请检查接收端设置和附近设备权限") }
            return
        }
        // An explicitly configured address wins only if it passes validAddress; otherwise the
        // automatic device id is used.
        val deviceId = receiver.address.takeIf { ReceiverSettings.validAddress(it) }
            ?: ConnectionMode.automaticDeviceId(this)
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        val probe = BluetoothReceiverProbe(connectivityManager)
        // Stored before the timeout coroutine is launched, so that coroutine's identity check
        // compares against this probe.
        receiverProbe = probe
        // Fails the session if no receiver connects within 100 s. The session cancels it once the
        // stream starts and whenever it ends; one that fires after a stop, when the service no
        // longer holds this probe, leaves a newer attempt alone.
        val timeout = projectionScope.launch {
            delay(RECEIVER_CONNECT_TIMEOUT_MS)
            if (receiverProbe !== probe) return@launch
            ProjectionLog.event("等待 CarPlay 连接超时")
            stopReceiver()
            worker.post { capture.fail("等待 CarPlay 接收端超时") }
        }
        // Runs on the main dispatcher like the rest of the service. The task receives the timeout
        // job so that it can cancel it itself.
        receiverJob = projectionScope.launch {
            ReceiverStartTask(
                this@CarlifeConnectService, bluetooth, probe, receiver, capture, preferences,
                initialResolution, timeout, readResolutionOnly, deviceId, carWithPrimary
            ).run()
        }
    }

    /**
     * Publishes BINDING with the target bitrate and frame-rate cap, then installs the session and
     * binds it in one worker task. Callbacks from the bind therefore always find this session
     * current.
     */
    internal fun bindCapture(capture: CaptureSession, encoderResolution: CarPlayResolution) {
        mutableState.update {
            it.copy(
                phase = CapturePhase.BINDING,
                detail = "正在准备 CarWith 画面",
                targetVideoBitrateKbps = capture.videoBitrateKbps,
                encoderFpsLimit = encoderResolution.frameRate
            )
        }
        worker.post {
            session = capture
            capture.bind(encoderResolution)
        }
    }

    /**
     * Clearing the ticket makes a late start from the cast service find nothing to consume. The
     * current session is failed on the worker; if there is none, the safe call does nothing.
     */
    private fun failCarWithStartup(message: String) {
        ProjectionLog.event("CarWith 接管失败")
        clearLaunchTicket(this)
        stopReceiver()
        worker.post { session?.fail(message) }
    }

    /**
     * Teardown runs on the worker before its looper quits. quitSafely still runs messages that are
     * already due but drops delayed ones, such as pending timeouts.
     */
    override fun onDestroy() {
        stopReceiver()
        projectionScope.cancel()
        worker.post {
            session?.finish()
            thread.quitSafely()
        }
        super.onDestroy()
    }

    /**
     * The notification is built from the current status and recorded, so later status updates can
     * be compared with what is shown.
     */
    private fun startProjectionForeground() {
        val status = state.value.connectionStatus()
        startForeground(NOTIFICATION_ID, projectionNotification(status))
        lastNotificationStatus = status
    }

    @SuppressLint("NewApi")
    internal fun projectionNotification(status: ProjectionConnectionStatus): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps the single channel for that id, so
            // calling this on every rebuild is harmless.
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, "CarWith 投屏诊断", NotificationManager.IMPORTANCE_LOW))
        }
        // Request code 0 with FLAG_IMMUTABLE yields the same PendingIntent on each rebuild,
        // opening MainActivity.
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val linked = listOf(status.carWithLink, status.receiverLink).count {
            it == ProjectionLinkStatus.CONNECTED
        }
        val progress = linked * 50
        val receiver = when (status.receiverLink) {
            ProjectionLinkStatus.CONNECTED -> "已连接"
            ProjectionLinkStatus.CONNECTING -> "连接中"
            ProjectionLinkStatus.FAILED -> "连接失败"
            ProjectionLinkStatus.PENDING -> "等待连接"
        }
        // The literal 36 is the API level for the progress-style notification used below.
        if (Build.VERSION.SDK_INT >= 36) {
            try {
                // Colors come from the system dynamic palette, with lighter shades in night mode
                // and darker ones otherwise.
                val dark = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
                val primary = getColor(if (dark) android.R.color.system_neutral1_100 else android.R.color.system_neutral1_800)
                val active = getColor(if (dark) android.R.color.system_accent1_200 else android.R.color.system_accent1_700)
                val pending = getColor(android.R.color.system_accent1_400)
                val segmentBackground = getColor(
                    if (dark) android.R.color.system_neutral1_700 else android.R.color.system_neutral1_300
                )
                val builder = projectionNotificationBaseBuilder(receiver, status, contentIntent)
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .addExtras(Bundle().apply { putBoolean("android.requestPromotedOngoing", true) })
                    .setStyle(Notification.ProgressStyle()
                        .addProgressSegment(Notification.ProgressStyle.Segment(50)
                            .setColor(status.carWithLink.segmentColor(active, pending, segmentBackground)))
                        .addProgressSegment(Notification.ProgressStyle.Segment(50)
                            .setColor(status.receiverLink.segmentColor(active, pending, segmentBackground)))
                        .addProgressPoint(Notification.ProgressStyle.Point(50).setColor(active))
                        .setStyledByProgress(false)
                        .setProgress(progress)
                        .setProgressStartIcon(projectionNotificationProgressIcon(primary, R.drawable.ic_mobile_cast))
                        .setProgressEndIcon(projectionNotificationProgressIcon(primary, R.drawable.ic_car_gear)))
                return builder.build()
            } catch (error: LinkageError) {
                Log.w(TAG, "Live update notification API is unavailable", error)
            } catch (error: RuntimeException) {
                Log.w(TAG, "Unable to build a live update notification", error)
            }
        }
        return projectionNotificationBaseBuilder(receiver, status, contentIntent)
            .setProgress(100, progress, false)
            .build()
    }

    /**
     * The fields shared by both notification styles: ongoing, low-alert, private on the lock
     * screen, with no timestamp.
     */
    private fun projectionNotificationBaseBuilder(
        title: String,
        status: ProjectionConnectionStatus,
        contentIntent: PendingIntent
    ): Notification.Builder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(this, CHANNEL_ID)
    } else @Suppress("DEPRECATION") Notification.Builder(this))
        .setSmallIcon(R.drawable.ic_cast)
        .setContentTitle(title)
        .setContentText(status.message)
        .setContentIntent(contentIntent)
        .setCategory(Notification.CATEGORY_PROGRESS)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false)

    /**
     * Tints the resource icon that sits at the start or end of the progress bar.
     */
    @SuppressLint("NewApi")
    private fun projectionNotificationProgressIcon(color: Int, drawable: Int) =
        Icon.createWithResource(this, drawable).setTint(color)

    /**
     * Failed and pending links share the inactive color; only a connecting link uses the pending
     * color.
     */
    private fun ProjectionLinkStatus.segmentColor(
        active: Int,
        pending: Int,
        inactive: Int
    ): Int = when (this) {
        ProjectionLinkStatus.CONNECTED -> active
        ProjectionLinkStatus.CONNECTING -> pending
        ProjectionLinkStatus.FAILED, ProjectionLinkStatus.PENDING -> inactive
    }

    /**
     * Safe to call repeatedly. Clearing launchResolution makes claimCarWithLaunch return false,
     * which blocks a launch for an attempt that has been abandoned. Diagnostics are reset to a
     * fresh ReceiverDiagnostics.
     */
    private fun stopReceiver() {
        mutableState.update {
            it.copy(receiverConnection = ReceiverConnection.PENDING)
        }
        receiverProbe?.close()
        receiverProbe = null
        launchResolution = null
        main.removeCallbacks(armTimeout)
        mutableReceiverDiagnostics.value = ReceiverDiagnostics()
        receiverJob?.cancel()
        receiverJob = null
    }

    /**
     * One bind-and-encode attempt against the cast service. Once closed is set, every entry point
     * returns early, and a session is never reopened. videoBitrateKbps defaults to 4000.
     */
    internal inner class CaptureSession(
        val videoBitrateKbps: Int = 4000
    ) : ServiceConnection {
        private var manager: ICarLifeCastManager? = null
        private var codec: MediaCodec? = null
        private var surface: Surface? = null
        private var resolution: CarPlayResolution? = null
        /**
         * The parsed codec configuration from the first config buffer. Frames that arrive before
         * it exists are dropped in inspectOutput.
         */
        private var avcConfiguration: ByteArray? = null
        private var inspectedKeyFrame = false
        private var bound = false
        var closed = false
            private set
        var frames = 0L
        var bytes = 0L
        /**
         * Starts at -1000, so the first request passes the 250 ms gap even shortly after boot: now
         * 100 minus -1000 gives 1100.
         */
        private var lastSyncRequest = -1_000L
        /**
         * Ensures only one sendSyncRequest is queued at a time, however many threads call
         * requestSyncFrame.
         */
        private val syncRequestPending = AtomicBoolean(false)
        private val sendSyncRequest = Runnable {
            try {
                val now = SystemClock.uptimeMillis()
                // Throttles sync-frame requests: requests at 1000 ms and 1100 ms produce one
                // request, while a third at 1300 ms produces another.
                if (!closed && now - lastSyncRequest >= 250) {
                    lastSyncRequest = now
                    try {
                        codec?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
                    } catch (error: IllegalStateException) {
                        Log.w(TAG, "Encoder sync request failed", error)
                    }
                }
            } finally {
                syncRequestPending.set(false)
            }
        }
        /**
         * Callable from any thread. If post fails because the looper has quit, the flag is reset
         * so the next call can try again.
         */
        private val requestSyncFrame: () -> Unit = {
            if (syncRequestPending.compareAndSet(false, true)) {
                if (!worker.post(sendSyncRequest)) syncRequestPending.set(false)
            }
        }
        internal var inputDrainScheduled = false
        /**
         * Guarded by its own monitor. Touch, key and cancellation work is queued here, and
         * drainInput runs it on the worker.
         */
        internal val pendingInputs = ArrayDeque<() -> Unit>()
        private val cancelTouch = { sendTouch(emptyList(), cancel = true) }
        private var acceptingInput = true
        private var waitForTouchRelease = false
        private var remoteFingersDown = false
        private val drainInput = CaptureSessionDrainInput(this, this@CarlifeConnectService)
        /**
         * When the queue is full or a cancellation arrives, the whole queue is replaced by one
         * cancel. With 32 queued moves, the 33rd clears them and leaves only cancelTouch. After an
         * overflow, if fingers were still down, waitForTouchRelease makes touchSinkNow drop
         * further moves. Only one drain is posted while inputDrainScheduled is true; if the post
         * fails, the queue is discarded.
         */
        private fun enqueueInput(cancellation: Boolean = false, operation: () -> Unit) {
            synchronized(pendingInputs) {
                if (!acceptingInput) return
                if (cancellation || pendingInputs.size >= MAX_PENDING_INPUTS) {
                    pendingInputs.clear()
                    pendingInputs.addLast(cancelTouch)
                    waitForTouchRelease = !cancellation && remoteFingersDown
                } else pendingInputs.addLast(operation)
                if (!inputDrainScheduled) {
                    inputDrainScheduled = worker.post(drainInput)
                    if (!inputDrainScheduled) pendingInputs.clear()
                }
            }
        }

        /**
         * Tracks whether the remote side still has fingers down, under the same monitor as the
         * queue; the monitor is reentrant for the nested enqueueInput. While waiting for a
         * release, updates are dropped until one arrives with no finger down. That release only
         * clears the wait, so the next touch starts a fresh gesture.
         */
        private fun touchSinkNow(contacts: List<RemoteContact>, cancelled: Boolean) {
            synchronized(pendingInputs) {
                val fingersDown = !cancelled && contacts.any { it.down }
                remoteFingersDown = fingersDown
                if (cancelled || !waitForTouchRelease) {
                    enqueueInput(cancellation = cancelled) { sendTouch(contacts, cancel = false) }
                } else if (!fingersDown) waitForTouchRelease = false
            }
        }

        /**
         * Sends a down and an up with the same timestamp on the worker, and logs whether the
         * listener accepted the down.
         */
        private fun keySinkNow(code: Int) {
            enqueueInput {
                val listener = keyListener ?: return@enqueueInput
                if (closed) return@enqueueInput
                val timestamp = SystemClock.uptimeMillis()
                try {
                    val down = listener.onKeyEvent(KeyEvent(timestamp, timestamp, KeyEvent.ACTION_DOWN, code, 0))
                    listener.onKeyEvent(KeyEvent(timestamp, timestamp, KeyEvent.ACTION_UP, code, 0))
                    Log.d(TAG, "CarWith key code=$code accepted=$down")
                } catch (error: RemoteException) {
                    Log.w(TAG, "CarWith key listener disconnected", error)
                }
            }
        }

        /**
         * Pushes 16 kHz mono PCM with 2 bytes per sample to the audio listener. On any exception,
         * the detach happens on the worker and only if the listener is still the one that failed.
         * The static sink is cleared only if it still points at this session. A false return tells
         * the caller that nothing was delivered.
         */
        internal fun deliverMicrophone(pcm16kMono: ByteArray): Boolean {
            val listener = audioListener ?: return false
            return try {
                listener.onReceiveAudioStream(pcm16kMono, 16_000, 1, 2)
                true
            } catch (error: Exception) {
                worker.post {
                    if (audioListener === listener) {
                        audioListener = null
                        if (remoteMicrophoneSink === microphoneSink) remoteMicrophoneSink = null
                        ProjectionLog.failure("车机麦克风 · CarWith 音频回调失败", error)
                    }
                }
                false
            }
        }

        /**
         * Pointers currently down, in order; a contact's position here is its pointer index in the
         * MotionEvents sent.
         */
        internal val contacts = ArrayList<RemoteContact>()
        /**
         * Reconciles the incoming contacts with the ones held. Releases are sent first, then new
         * downs, and a MOVE is sent only when neither happened. For example, held [A,B] with
         * incoming [A moved, B moved] updates both in place and sends ACTION_MOVE. Held [A,B] with
         * incoming [A] sends POINTER_UP for index 1 and no move.
         */
        private fun sendTouch(incoming: List<RemoteContact>, cancel: Boolean) {
            val listener = touchListener ?: return
            val projection = resolution ?: return
            if (closed || mutableState.value.displayId == null) return
            val time = SystemClock.uptimeMillis()
            try {
                if (cancel) {
                    // A cancel is sent only if a gesture is open, and the held state is always
                    // reset.
                    if (contacts.isNotEmpty()) touch(time, listener, projection, MotionEvent.ACTION_CANCEL)
                    contacts.clear()
                    touchDownTime = null
                    return
                }
                var changed = false
                // Walking backwards keeps removeAt from shifting pointers not yet visited. Each up
                // event is built while the released pointer is still in contacts, so its index is
                // valid.
                for (index in contacts.indices.reversed()) {
                    val current = incoming.firstOrNull { it.id == contacts[index].id }
                        ?.also { contacts[index] = it }
                    if (current == null || !current.down) {
                        touch(
                            time, listener, projection,
                            if (contacts.size == 1) MotionEvent.ACTION_UP
                            else MotionEvent.ACTION_POINTER_UP or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                        )
                        contacts.removeAt(index)
                        changed = true
                    }
                }
                // A newly down contact is appended before its event, so its index is lastIndex.
                // The first one also sets the gesture's down time.
                incoming.forEach { current ->
                    if (current.down && contacts.none { it.id == current.id }) {
                        contacts.add(current)
                        if (contacts.size == 1) touchDownTime = time
                        touch(
                            time, listener, projection,
                            if (contacts.size == 1) MotionEvent.ACTION_DOWN
                            else MotionEvent.ACTION_POINTER_DOWN or (contacts.lastIndex shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                        )
                        changed = true
                    }
                }
                if (contacts.isEmpty()) {
                    touchDownTime = null
                    return
                }
                if (!changed) touch(time, listener, projection, MotionEvent.ACTION_MOVE)
            } catch (error: RemoteException) {
                contacts.clear()
                touchDownTime = null
                Log.w(TAG, "CarWith touch listener disconnected", error)
            }
        }

        /**
         * Maps normalized coordinates onto the projection. For example, x 0.5 on a 1280-wide
         * display gives 0.5 × 1279 = 639.5, and 1.0 lands on the last pixel, 1279. The event is
         * recycled in finally even if the remote call throws.
         */
        private fun touch(time: Long, listener: IRemoteTouchListener, projection: CarPlayResolution, action: Int) {
            val pointerProperties = Array(contacts.size) { index ->
                MotionEvent.PointerProperties().apply {
                    id = contacts[index].id
                    toolType = MotionEvent.TOOL_TYPE_FINGER
                }
            }
            val pointerCoordinates = Array(contacts.size) { index ->
                val contact = contacts[index]
                MotionEvent.PointerCoords().apply {
                    x = contact.x * (projection.width - 1)
                    y = contact.y * (projection.height - 1)
                    pressure = 1f
                    size = 1f
                }
            }
            val event = MotionEvent.obtain(
                touchDownTime ?: time, time, action, contacts.size, pointerProperties,
                pointerCoordinates, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0
            )
            try {
                val accepted = listener.onTouchEvent(event)
                if (action != MotionEvent.ACTION_MOVE) {
                    Log.d(TAG, "CarWith touch action=$action pointers=${contacts.size} accepted=$accepted")
                }
            } finally {
                event.recycle()
            }
        }

        /**
         * Shared by every event of one gesture; null between gestures.
         */
        internal var touchDownTime: Long? = null
        var touchListener: IRemoteTouchListener? = null

        /**
         * A stable function value whose identity finish compares against remoteTouchSink before
         * clearing it.
         */
        internal val touchSink: (List<RemoteContact>, Boolean) -> Unit = { contacts, cancelled ->
            touchSinkNow(contacts, cancelled)
        }
        var keyListener: IRemoteKeyListener? = null
        internal val keySink: (Int) -> Unit = { code -> keySinkNow(code) }
        internal val microphoneSink: (ByteArray) -> Boolean = CaptureSessionMicrophoneSink(this)
        /**
         * Volatile because deliverMicrophone reads it on the caller's thread while the worker and
         * finish write it.
         */
        @Volatile
        var audioListener: IRemoteAudioListener? = null

        /**
         * Serves as both the 12 s bind timeout and the 12 s wait after prepareCast. Its message
         * reports the stage reached: no manager yet, no display id yet, or a display but no
         * encoded frame.
         */
        internal val timeout = Runnable {
            val message = when {
                manager == null -> "Timed out binding the CarWith cast service"
                mutableState.value.displayId == null -> "CarWith did not return onCastPrepared"
                else -> "CarWith prepared a display but no encoded frame arrived"
            }
            ProjectionLog.event(message)
            fail(message)
        }
        /**
         * Posted every OUTPUT_SAMPLE_MS once the encoder starts; the sampled fields below are its
         * baseline between samples.
         */
        private val sampleOutput = CaptureSessionSampleOutputTask(this, this@CarlifeConnectService)
        internal var sampledAtMs = 0L
        internal var sampledFrames = 0L
        internal var sampledBytes = 0L

        private val callback = CaptureSessionCallback(this@CarlifeConnectService, this)
        private val audioCallback = CaptureSessionAudioCallback()

        /**
         * Stores the size before binding, because prepareCast and touch mapping read it. bound is
         * true only if bindService returned true, so releaseCapture unbinds only a real binding.
         */
        fun bind(size: CarPlayResolution) {
            if (closed) return
            resolution = size
            try {
                bound = bindService(
                    Intent().setComponent(CAR_WITH_SERVICE),
                    this,
                    BIND_AUTO_CREATE
                )
                if (!bound) {
                    ProjectionLog.event("CarWith bindService 返回 false")
                    fail("CarWith cast service is unavailable")
                } else worker.postDelayed(timeout, 12_000)
            } catch (error: SecurityException) {
                ProjectionLog.failure("CarWith 拒绝绑定投屏服务", error)
                fail(error.message ?: "CarWith denied the service binding")
            }
        }

        /**
         * ServiceConnection callbacks arrive on the main thread; the hop to the worker keeps
         * manager and codec single-threaded. Removing the timeout here ends the bind stage.
         */
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            worker.post {
                if (closed) return@post
                manager = ICarLifeCastManager.Stub.asInterface(binder)
                worker.removeCallbacks(timeout)
                ProjectionLog.event("已绑定 CarWith 投屏服务")
                Log.i(TAG, "Bound to CarWith")
                prepareCast()
            }
        }

        /**
         * The codec check makes a repeated connect a no-op. The encoder starts first so its input
         * surface can go into CastConfig. Both callbacks are registered before prepareCast, so no
         * early callback is missed. A fresh 12 s timeout then waits for frames. Any exception
         * fails the session.
         */
        private fun prepareCast() {
            val remote = manager ?: return
            val size = resolution ?: return
            if (codec != null) return
            try {
                val inputSurface = startEncoder(size)
                mutableState.update { it.copy(phase = CapturePhase.WAITING_FOR_FRAMES) }
                worker.postDelayed(timeout, 12_000)
                ProjectionLog.event("正在调用 CarWith 投屏接口")
                remote.setCastCallback(callback)
                remote.setSystemAudioCallback(audioCallback)
                remote.prepareCast(
                    CastConfig(
                        size.width,
                        size.height,
                        DPI,
                        inputSurface
                    )
                )
                ProjectionLog.event("CarWith prepareCast 已返回，等待编码帧")
                Log.i(TAG, "CarWith prepareCast: ${size.width}×${size.height}")
            } catch (error: Exception) {
                ProjectionLog.failure("CarWith 投屏初始化失败", error)
                Log.w(TAG, "CarWith setup failed for ${size.width}×${size.height}", error)
                fail(
                    "无法以 ${size.width}×${size.height} 启动 CarWith 投屏"
                )
            }
        }

        /**
         * Each of the binding-loss callbacks fails the session on the worker, unless it was
         * already closed on purpose.
         */
        override fun onServiceDisconnected(name: ComponentName) {
            worker.post { if (!closed) fail("CarWith disconnected", "onServiceDisconnected") }
        }

        override fun onBindingDied(name: ComponentName) {
            worker.post { if (!closed) fail("CarWith binding died", "onBindingDied") }
        }

        override fun onNullBinding(name: ComponentName) {
            worker.post { if (!closed) fail("CarWith returned no cast interface", "onNullBinding") }
        }

        /**
         * Surface input with kbps × 1000 bps; for example, 4000 gives 4,000,000. It asks for a key
         * frame every second and caps the encoder at the display's frame rate on API 29 and later.
         * Callbacks run on the worker, and keyFrameSink now routes requestKeyFrame to this
         * encoder.
         */
        private fun startEncoder(size: CarPlayResolution): Surface {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size.width, size.height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, videoBitrateKbps * 1_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, size.frameRate)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, size.frameRate.toFloat())
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            ProjectionLog.event("请求 AVC 编码器 · ${size.width}×${size.height}/${size.frameRate} fps · $videoBitrateKbps kbps")
            val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            codec = encoder
            encoder.setCallback(CaptureSessionEncoderCallback(this, this@CarlifeConnectService), worker)
            ProjectionLog.event("配置 AVC 编码器 · ${encoder.name}")
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val inputSurface = encoder.createInputSurface()
            surface = inputSurface
            encoder.start()
            sampledAtMs = SystemClock.elapsedRealtime()
            worker.postDelayed(sampleOutput, OUTPUT_SAMPLE_MS)
            keyFrameSink = requestSyncFrame
            return inputSurface
        }

        /**
         * Copies nothing: a duplicate of the codec buffer is narrowed to [offset, offset+size)
         * after a range check. For example, offset 0 and size 5000 in an 8192-byte buffer passes.
         * Config buffers are parsed only while no configuration is held. The first key frame's
         * size is recorded once in the status.
         */
        internal fun inspectOutput(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            if (info.size <= 0) return
            val codecConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
            val keyFrame = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
            val encodedOutput = codec.getOutputBuffer(index)?.duplicate() ?: return
            val validRange = info.offset >= 0 && info.offset <= encodedOutput.capacity() &&
                info.size <= encodedOutput.capacity() - info.offset
            if (!validRange) {
                Log.w(TAG, "Invalid AVC output buffer range")
                return
            }
            encodedOutput.limit(info.offset + info.size).position(info.offset)
            val avcConfig = avcConfiguration
            if (codecConfig) {
                if (avcConfig == null) readConfiguration(encodedOutput, null)
                return
            }
            if (avcConfig == null) return
            val projection = checkNotNull(resolution)
            CarWithVideoFeed.offer(
                encodedOutput.slice(), avcConfig, projection.width, projection.height, keyFrame,
                info.presentationTimeUs
            )
            if (!inspectedKeyFrame && keyFrame) {
                try {
                    val frame = AvcPayload.accessUnit(encodedOutput)
                    inspectedKeyFrame = true
                    mutableState.update {
                        it.copy(
                            avcConfigBytes = avcConfig.size,
                            avcKeyFrameBytes = frame.size
                        )
                    }
                    Log.i(TAG, "CarPlay video input: avcC=${avcConfig.size}, key frame=${frame.size}")
                } catch (error: IllegalArgumentException) {
                    Log.w(TAG, "Could not format AVC key frame: ${error.message}")
                }
            }
        }

        /**
         * On a parse failure avcConfiguration stays null, so inspectOutput keeps dropping frames
         * and parses the next config buffer.
         */
        internal fun readConfiguration(sps: ByteBuffer, pps: ByteBuffer?) {
            try {
                avcConfiguration = AvcPayload.configuration(sps, pps)
            } catch (error: IllegalArgumentException) {
                Log.w(TAG, "Could not format AVC configuration: ${error.message}")
            }
        }

        /**
         * Crop bounds are inclusive, so crop-left 0 and crop-right 1279 give 1280. Without both
         * crop keys, it falls back to the plain dimension. Zero or negative results become null.
         */
        internal fun visibleDimension(
            format: MediaFormat,
            dimensionKey: String,
            cropStartKey: String,
            cropEndKey: String
        ): Int? {
            if (format.containsKey(cropStartKey) && format.containsKey(cropEndKey)) {
                return (format.getInteger(cropEndKey) - format.getInteger(cropStartKey) + 1)
                    .takeIf { it > 0 }
            }
            return format.takeIf { it.containsKey(dimensionKey) }?.getInteger(dimensionKey)
                ?.takeIf { it > 0 }
        }

        /**
         * Only the first failure is recorded. It sets FAILED with the message, logs the phase and
         * frame count, then ends the session and stops the service.
         */
        fun fail(message: String, reason: String? = null) {
            if (closed) return
            val current = mutableState.value
            ProjectionLog.event("投屏失败 · phase=${current.phase} displayReady=${current.displayId != null} encodedFrames=$frames${if (reason == null) "" else " · $reason"}")
            Log.w(TAG, message)
            mutableState.update { it.copy(phase = CapturePhase.FAILED, error = message) }
            end()
        }

        fun end() {
            if (closed) return
            finish()
            stopSelf()
        }

        /**
         * closed is set first, so worker tasks and binder callbacks queued earlier return early.
         * Static sinks are cleared only if they still point at this session, which leaves a newer
         * session's sinks in place. stopCast errors are caught, and releaseCapture runs in finally
         * regardless.
         */
        fun finish() {
            if (closed) return
            closed = true
            if (remoteTouchSink === touchSink) remoteTouchSink = null
            if (keyFrameSink === requestSyncFrame) keyFrameSink = null
            synchronized(pendingInputs) {
                acceptingInput = false
                pendingInputs.clear()
                worker.removeCallbacks(drainInput)
            }
            worker.removeCallbacks(sendSyncRequest)
            touchListener = null
            if (remoteKeySink === keySink) remoteKeySink = null
            keyListener = null
            worker.removeCallbacks(timeout)
            worker.removeCallbacks(sampleOutput)
            audioListener = null
            if (remoteMicrophoneSink === microphoneSink) remoteMicrophoneSink = null
            try {
                manager?.stopCast()
            } catch (_: RemoteException) {
                // The remote service is already gone; local cleanup below still runs.
            } catch (error: RuntimeException) {
                ProjectionLog.failure("停止 CarWith 采集失败", error)
            } finally {
                releaseCapture()
            }
        }

        /**
         * Each release is wrapped so one failure does not skip the rest. The status keeps FAILED
         * if set, otherwise becomes STOPPED, and stores the final frame and byte counts.
         */
        private fun releaseCapture() {
            if (bound) runCatching { unbindService(this) }.onFailure { ProjectionLog.failure("解绑 CarWith 失败", it) }
            runCatching { codec?.release() }
            runCatching { surface?.release() }
            mutableState.update {
                it.copy(
                    phase = if (it.phase == CapturePhase.FAILED) CapturePhase.FAILED else CapturePhase.STOPPED,
                    displayId = null,
                    frames = frames,
                    bytes = bytes,
                    touchReady = false,
                    outputFps = null,
                    outputMbps = null,
                    outputWidth = null,
                    outputHeight = null
                )
            }
        }
    }

    /**
     * Process-wide state shared by every service instance and by callers that never bind.
     */
    companion object {
        private const val CAR_WITH_START_TIMEOUT_MS = 90_000L
        private const val LAUNCH_TICKET = "pending_carwith_launch"
        private const val RECEIVER_CONNECT_TIMEOUT_MS = 100_000L
        internal const val OUTPUT_SAMPLE_MS = 1_000L
        private const val MAX_PENDING_INPUTS = 32
        /**
         * The same component is the bind target and the identity checked on automatic start
         * intents.
         */
        private val CAR_WITH_SERVICE = ComponentName(
            "com.miui.carlink",
            "com.xiaomi.ucar.carlife.CarlifeConnService"
        )
        /**
         * New random values each process start. Intents built by the helpers below carry the
         * current value, and a stale action matches none of the branches.
         */
        private val diagnosticToken = UUID.randomUUID().toString()
        private val launchFailedToken = UUID.randomUUID().toString()
        private val stopToken = UUID.randomUUID().toString()
        /**
         * Set by prepareCarWithLaunch, read by claimCarWithLaunch and cleared by stopReceiver.
         */
        private var launchResolution: CarPlayResolution? = null
        internal const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "carwith_diagnostics"
        private const val DPI = 160
        private const val TAG = "CarNatCapture"

        internal val mutableReceiverDiagnostics = MutableStateFlow(ReceiverDiagnostics())
        internal val receiverDiagnostics: StateFlow<ReceiverDiagnostics> = mutableReceiverDiagnostics.asStateFlow()

        @Volatile
        internal var remoteTouchSink: ((List<RemoteContact>, Boolean) -> Unit)? = null

        @Volatile
        internal var remoteKeySink: ((Int) -> Unit)? = null

        @Volatile
        internal var remoteMicrophoneSink: ((ByteArray) -> Boolean)? = null

        /**
         * Points at the live session's requestSyncFrame while its encoder runs; finish clears it
         * only if it still belongs to that session.
         */
        @Volatile
        private var keyFrameSink: (() -> Unit)? = null

        internal val mutableState = MutableStateFlow(CaptureStatus())

        val state: StateFlow<CaptureStatus> = mutableState.asStateFlow()

        /**
         * Does nothing when no encoder is running.
         */
        internal fun requestKeyFrame() {
            keyFrameSink?.invoke()
        }

        internal fun microphoneReceiver(): ((ByteArray) -> Boolean)? = remoteMicrophoneSink

        internal fun remoteKey(code: Int) {
            remoteKeySink?.invoke(code)
        }

        internal fun remoteTouch(contacts: List<RemoteContact>, cancel: Boolean = false) {
            remoteTouchSink?.invoke(contacts, cancel)
        }

        fun startDiagnostic(context: Context) {
            val intent = Intent(context, CarlifeConnectService::class.java).setAction(diagnosticToken)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
                return
            }
            context.startService(intent)
        }

        fun stopDiagnostic(context: Context) {
            context.startService(Intent(context, CarlifeConnectService::class.java).setAction(stopToken))
        }

        /**
         * Writes the ticket with both clocks, the size, max_fps with 0 meaning none, and the
         * receiver address, using a synchronous commit. It then switches READY_TO_START_CAR_WITH
         * to ARMED by compare-and-set. If the status changed in between, the ticket is removed and
         * the claim fails.
         */
        internal fun claimCarWithLaunch(context: Context): Boolean {
            val current = mutableState.value
            val resolution = launchResolution ?: return false
            if (current.phase != CapturePhase.READY_TO_START_CAR_WITH) return false
            val settings = ReceiverSettings.load(context)
            val editor = context.getSharedPreferences(LAUNCH_TICKET, Context.MODE_PRIVATE).edit()
                .putLong("elapsed", SystemClock.elapsedRealtime())
                .putLong("wall", System.currentTimeMillis())
                .putInt("width", resolution.width)
                .putInt("height", resolution.height)
            if (!editor.putInt("max_fps", resolution.maxFps ?: 0)
                    .putString("receiver", settings.receiverAddress)
                    .commit()
            ) return false
            val armed = current.copy(phase = CapturePhase.ARMED, detail = "正在启动 CarWith")
            if (mutableState.compareAndSet(current, armed)) return true
            clearLaunchTicket(context)
            return false
        }

        /**
         * Missing keys fail the check: the default elapsed of -90000 gives an age of at least
         * 90000, and the default wall time of 0 gives a huge age. A ticket written 30 s ago has
         * both ages near 30000 and passes if the receiver address still matches. It is returned
         * only after the clear succeeds, so it can be used once.
         */
        private fun consumeLaunchTicket(context: Context): CarPlayResolution? {
            val preferences = context.getSharedPreferences(LAUNCH_TICKET, Context.MODE_PRIVATE)
            val age = SystemClock.elapsedRealtime() - preferences.getLong("elapsed", -CAR_WITH_START_TIMEOUT_MS)
            val wallAge = System.currentTimeMillis() - preferences.getLong("wall", 0)
            if (age !in 0 until CAR_WITH_START_TIMEOUT_MS || wallAge !in 0 until CAR_WITH_START_TIMEOUT_MS ||
                preferences.getString("receiver", null) != ReceiverSettings.load(context).receiverAddress
            ) return null
            val width = preferences.getInt("width", 0)
            val height = preferences.getInt("height", 0)
            val maxFps = preferences.getInt("max_fps", 0).takeIf { it > 0 }
            return if (width > 0 && height > 0 && clearLaunchTicket(context)) {
                CarPlayResolution(width, height, maxFps)
            } else null
        }

        /**
         * Returns the commit result, which consumeLaunchTicket requires to be true.
         */
        private fun clearLaunchTicket(context: Context): Boolean =
            context.getSharedPreferences(LAUNCH_TICKET, Context.MODE_PRIVATE).edit().clear().commit()

        /**
         * The message reaches the service as the error extra and is used only while the phase is
         * ARMED.
         */
        internal fun reportCarWithLaunchFailure(context: Context, message: String) {
            context.startService(
                Intent(context, CarlifeConnectService::class.java)
                    .setAction(launchFailedToken)
                    .putExtra("error", message)
            )
        }
    }
}
