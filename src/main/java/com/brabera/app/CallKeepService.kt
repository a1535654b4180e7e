/*
 * Keeps a call's process running as a foreground service and records how the previous run ended.
 * onCreate first reads and reports the last heartbeat snapshot from SharedPreferences. It then
 * starts a thread that rewrites that snapshot every 10 seconds, and takes a partial wake lock and
 * a high-performance Wi-Fi lock. onStartCommand promotes the service to the foreground with the
 * ongoing-call notification, and onDestroy stops the loop, overwrites the snapshot with a "clean"
 * entry and releases both locks. Each step is also appended to a small text log in the app's files
 * directory.
 */
package com.brabera.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 通话保活前台服务。
 *
 *   1. onCreate 时读取 SharedPreferences 里上一轮的"心跳"快照，上报 NativeCall.report
 *   2. 每 10s 写一次 prefs 心跳（时间戳、屏幕状态、通话是否正常结束）
 *   3. 每步都打 klog（独立于 logcat 的磁盘日志 keep.txt）
 *   4. onTrimMemory 上报
 */
class CallKeepService : Service() {

    /**
     * Held from onCreate until onDestroy; it is not reference-counted, so one release frees it
     * however often it was acquired.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Loop condition of the heartbeat thread; volatile so that clearing it in onDestroy is seen by
     * that thread.
     */
    @Volatile private var alive = true
    /**
     * Set to true only in onDestroy; the heartbeat thread reads it for the third field of each
     * snapshot.
     */
    @Volatile private var endedCleanly = false

    /**
     * Appends an HH:mm:ss-stamped line to keep.txt, so entries carry no date. Once the file
     * exceeds 65536 bytes it is deleted before the write, so the log restarts instead of growing.
     * Any I/O error is swallowed.
     */
    private fun klog(s: String) {
        try {
            val f = File(filesDir, "keep.txt")
            if (f.length() > 64 * 1024L) f.delete()
            f.appendText("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} $s\n")
        } catch (_: Throwable) {}
    }

    override fun onCreate() {
        super.onCreate()
        klog("svc_create sdk=${Build.VERSION.SDK_INT}")
        // 上一轮通话心跳对账——找出"上一次进程是怎么死的"
        reportPrevDeath()
        // Started only after the previous snapshot has been read, because the thread's first write
        // replaces the "hb" entry at once.
        startHeartbeat()

        try {
            // Channels exist only from API 26, and buildNotification uses CHANNEL there, so it
            // must be created before onStartCommand posts the notification.
            if (Build.VERSION.SDK_INT >= 26) {
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val ch = NotificationChannel(CHANNEL, "通话进行中", NotificationManager.IMPORTANCE_LOW)
                ch.setShowBadge(false)
                nm.createNotificationChannel(ch)
            }
        } catch (_: Throwable) {}
        // A failure to take either lock is reported and logged, but the service still starts.
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "social:callcpu")
            wakeLock?.setReferenceCounted(false)
            // Acquired without a timeout, so the CPU stays awake until onDestroy releases it.
            wakeLock?.acquire()
        } catch (t: Throwable) { NativeCall.report("keep_wake_fail", t.message ?: "?"); klog("wake_fail ${t.message ?: "?"}") }
        try {
            val wm = getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "social:callwifi")
            wifiLock?.setReferenceCounted(false)
            wifiLock?.acquire()
        } catch (t: Throwable) { NativeCall.report("keep_wifi_fail", t.message ?: "?"); klog("wifi_fail ${t.message ?: "?"}") }
    }

    /**
     * Runs on every start request; each call reuses NOTIF_ID, so repeated starts update one
     * notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val n = buildNotification()
            // From API 30 the foreground type is given explicitly as camera plus microphone; older
            // versions use the untyped overload.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(
                    NOTIF_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } else {
                startForeground(NOTIF_ID, n)
            }
            NativeCall.report("keep_fgs", "ok sdk=${Build.VERSION.SDK_INT}")
            klog("fgs ok sdk=${Build.VERSION.SDK_INT}")
        } catch (t: Throwable) {
            val msg = t.message ?: t.javaClass.simpleName
            NativeCall.report("keep_fgs_fail", msg)
            klog("fgs_fail $msg")
            // 带类型启动失败时降级为不带类型的前台服务
            try { startForeground(NOTIF_ID, buildNotification()) } catch (_: Throwable) {}
        }
        // START_STICKY asks the system to recreate the service after a kill, which runs onCreate
        // again and reports the snapshot the killed run left.
        return START_STICKY
    }

    /** 读上一轮心跳快照并上报 */
    private fun reportPrevDeath() {
        try {
            val sp = getSharedPreferences(HB_PREFS, MODE_PRIVATE)
            val raw = sp.getString("hb", "") ?: ""
            if (raw.isEmpty()) {
                NativeCall.report("keep_prev", "none")
                klog("prev none")
                return
            }
            // The entry has the form time|screen|clean, for example "t|off|0" with t in epoch
            // milliseconds; a missing field becomes "?".
            val parts = raw.split("|")
            // A missing or non-numeric timestamp becomes 0, so ageSec is then the whole time since
            // the epoch. With now = t + 25000, ageSec is 25.
            val ts = parts.getOrNull(0)?.toLongOrNull() ?: 0L
            // After onDestroy this field holds "clean" rather than on/off.
            val screenOn = parts.getOrNull(1) ?: "?"
            val cleanEnd = parts.getOrNull(2) ?: "?"
            val ageSec = (System.currentTimeMillis() - ts) / 1000
            val msg = "age=${ageSec}s screen=${screenOn} clean=${cleanEnd}"
            NativeCall.report("keep_prev", msg)
            klog("prev $msg")
        } catch (_: Throwable) {}
    }

    /** 每 10s 把当前状态写到 prefs；下次启动时读出来即可推断上一轮的死亡 */
    private fun startHeartbeat() {
        try {
            // Each pass reads screen interactivity and endedCleanly and writes the entry
            // synchronously with commit. The loop checks alive only after the 10 s sleep, so the
            // thread ends up to 10 s after onDestroy clears it.
            val thread = Thread {
                while (alive) {
                    try {
                        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                        val v = if (pm.isInteractive) "on" else "off"
                        val cv = if (endedCleanly) "1" else "0"
                        getSharedPreferences(HB_PREFS, MODE_PRIVATE).edit()
                            .putString("hb", "${System.currentTimeMillis()}|$v|$cv")
                            .commit()
                    } catch (_: Throwable) {}
                    // An interrupt during the sleep ends the loop.
                    try { Thread.sleep(10_000) } catch (_: Throwable) { break }
                }
            }
            // Daemon, so this thread alone never keeps the process's JVM from exiting.
            thread.isDaemon = true
            thread.name = "call-hb"
            thread.start()
        } catch (_: Throwable) {}
    }

    /**
     * Each memory-trim level the system delivers is reported and logged.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        try { NativeCall.report("keep_trim", "level=$level"); klog("trim $level") } catch (_: Throwable) {}
    }

    /**
     * Tapping opens CallScreenActivity. Request code 0 with FLAG_UPDATE_CURRENT means every call
     * reuses one PendingIntent.
     */
    private fun buildNotification(): Notification {
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, CallScreenActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Below API 26 the builder takes no channel.
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL)
            else @Suppress("DEPRECATION") Notification.Builder(this)
        return b.setContentTitle("视频通话进行中")
            .setContentText("正在通话，保持网络与摄像头")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    override fun onDestroy() {
        // Cleared first so the heartbeat loop stops rewriting the snapshot.
        alive = false
        klog("svc_destroy clean=1")
        // 标记正常结束——下次启动读 prefs 时可以区分"用户主动挂断/系统回收" vs "意外被杀"
        try {
            endedCleanly = true
            // commit stores the entry synchronously, before the locks are released and the service
            // is torn down.
            getSharedPreferences(HB_PREFS, MODE_PRIVATE).edit()
                .putString("hb", "${System.currentTimeMillis()}|clean|1").commit()
        } catch (_: Throwable) {}
        // Only locks that are currently held are released; both references are nulled afterwards.
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
        try { wifiLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
        wakeLock = null; wifiLock = null
        try {
            // Both branches remove the notification along with the foreground state.
            if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE) else @Suppress("DEPRECATION") stopForeground(true)
        } catch (_: Throwable) {}
        super.onDestroy()
    }

    /**
     * Start-only service; binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "social_call"
        private const val NOTIF_ID = 2001
        private const val HB_PREFS = "call_keep_hb"

        /**
         * On API 26+ startForegroundService needs the service to call startForeground soon after,
         * which onStartCommand does. A failure is reported, not thrown.
         */
        @JvmStatic
        fun start(ctx: Context) {
            try {
                val i = Intent(ctx, CallKeepService::class.java)
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
            } catch (t: Throwable) { NativeCall.report("keep_start_fail", t.message ?: "?") }
        }

        @JvmStatic
        fun stop(ctx: Context) {
            // Stopping runs onDestroy, which writes the clean entry.
            try { ctx.stopService(Intent(ctx, CallKeepService::class.java)) } catch (_: Throwable) {}
        }
    }
}
