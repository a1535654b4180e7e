package com.brabera.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 原生 1v1 视频通话（LiveKit）：H5 通过 AndroidNativeCall 控制，状态以事件推回页面。
 * 页面模式下视频视图放在透明 WebView 之下，由 setRect 摆放；原生界面模式由 CallScreenActivity 提供视图。
 */
object NativeCall {
    private const val SITE = "https://www.app.example"
    private const val STAT_SEC = 5

    @Volatile var activity: Activity? = null
    @Volatile var web: WebView? = null
    @Volatile var localView: View? = null
    @Volatile var remoteView: View? = null
    @Volatile var room: Room? = null
    @Volatile var curRoom: String? = null
    var eventsJob: Job? = null
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    @Volatile var connecting = false
    @Volatile var connected = false
    @Volatile var camOn = false
    @Volatile var micOn = false
    @Volatile var cam1Reg = false
    @Volatile var cam1 = false
    @Volatile var nativeUi = false
    @Volatile var localAdded = false
    @Volatile var sessGen = 0
    @Volatile var glAllowed = true
    @Volatile var ladderLevel = 2
    @Volatile var ladderSwitches = 0
    val lFrames = AtomicInteger()
    val rFrames = AtomicInteger()
    val LSINK = VideoSink { lFrames.incrementAndGet() }
    private val RSINK = VideoSink { rFrames.incrementAndGet() }
    @Volatile var bmpL: ImageView? = null
    @Volatile var bmpR: ImageView? = null
    private var bmpLSink: VideoSink? = null
    private var bmpRSink: VideoSink? = null
    val httpClient: OkHttpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    /** 原生通话界面最近一次存活的时间戳 */
    @Volatile var uiAt = 0L

    @Volatile private var remoteTrack: VideoTrack? = null
    private var statJob: Job? = null
    private var ladderJob: Job? = null
    private var fallbackJob: Job? = null
    private var glJob: Job? = null
    @Volatile private var rectSet = false
    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val main = Handler(Looper.getMainLooper())
    private val pending = ArrayList<String>()
    private var crashInit = false

    // ---- 页面事件 ----

    fun push(ev: JSONObject) {
        synchronized(pending) { pending.add("window.__nativeCallEvent && window.__nativeCallEvent($ev)") }
        flush()
    }

    /** 按顺序送出积压的事件；没有页面时留着，attach 时再送 */
    private fun flush() {
        main.post {
            val w = web ?: return@post
            val all = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
            for (js in all) try { w.evaluateJavascript(js, null) } catch (_: Throwable) {}
        }
    }

    fun emit(t: String, byUs: Boolean? = null, reason: String? = null, camOn: Boolean? = null, micOn: Boolean? = null) {
        val ev = JSONObject().put("t", t)
        byUs?.let { ev.put("byUs", it) }; reason?.let { ev.put("reason", it) }
        camOn?.let { ev.put("camOn", it) }; micOn?.let { ev.put("micOn", it) }
        push(ev)
    }

    fun emitError(msg: String) = push(JSONObject().put("t", "error").put("msg", msg))

    fun report(stage: String, msg: String) {
        activity?.let { DiagTrace.log(it, "report $stage $msg") }
        push(JSONObject().put("t", "report").put("stage", stage).put("msg", msg))
    }

    fun crash(tag: String, stack: String) {
        activity?.let { DiagTrace.log(it, "crash $tag") }
        push(JSONObject().put("t", "crash").put("tag", tag).put("stack", stack))
    }

    // ---- 生命周期 ----

    fun attach(act: Activity, web: WebView?, local: View?, remote: View?) {
        activity = act
        if (web != null) this.web = web
        // 页面模式的视图属于本 Activity 时保留；换了 Activity 就换上它的视图（可能为 null，开通话时再建）
        if (local != null || localView?.context !== act) { moveRenderer(localTrack(), localView, local); localView = local }
        if (remote != null || remoteView?.context !== act) { moveRenderer(remoteTrack, remoteView, remote); remoteView = remote }
        if (local != null && connected) local.visibility = View.VISIBLE
        if (remote != null && remoteTrack != null) remote.visibility = View.VISIBLE
        // native 崩溃记录写到 files/crash.txt，下次启动由 MainActivity 上报
        if (!crashInit) try { NativeCrash.nativeInit(java.io.File(act.filesDir, "crash.txt").path); crashInit = true } catch (e: Throwable) { report("native_crash_init", e.toString()) }
        emit("boot")
    }

    private fun moveRenderer(t: VideoTrack?, old: View?, new: View?) {
        if (t == null || old === new || !glReady()) return
        (old as? VideoSink)?.let { t.removeRenderer(it) }
        (new as? VideoSink)?.let { t.addRenderer(it) }
    }

    fun available(): Boolean = activity != null && web != null

    fun isCallActive(): Boolean = connecting || connected

    fun destroy() {
        teardown()
        activity = null; web = null; localView = null; remoteView = null
    }

    // ---- 通话控制 ----

    fun start(room: String, token: String, url: String) {
        val act = activity ?: run { emitError("start: no activity"); return }
        scope.launch {
            startCall(act, room, url, token)
            if (isCallActive()) CallKeepService.start(act)
        }
    }

    fun stop() { scope.launch { stopNativeCall() } }

    fun setMic(on: Boolean) { scope.launch { com.brabera.app.setMic(on) } }

    fun setCam(on: Boolean) { scope.launch { com.brabera.app.setCam(on) } }

    fun flip() {
        scope.launch {
            try {
                val lt = localTrack() ?: return@launch
                lt.switchCamera()
                report("flip", "${lt.options.position}")
            } catch (e: Throwable) { emitError("flip: ${e.message ?: e.javaClass.simpleName}") }
        }
    }

    /** 把一个原生视频视图摆到页面元素上：(l,t,r,btm) 为元素边界、(w,h) 为页面大小（CSS px），(bL,bT,bW) 为页面在屏幕上的偏移与宽度（px） */
    fun setRect(bL: Int, bT: Int, bW: Int, w: Int, h: Int, l: Int, t: Int, r: Int, btm: Int, cid: Int) {
        if (w <= 0 || bW <= 0) return
        val s = bW.toFloat() / w
        rectSet = true
        main.post {
            for (v in if (cid == 0) listOf(localView, bmpL) else listOf(remoteView, bmpR)) {
                v ?: continue
                v.layoutParams = FrameLayout.LayoutParams(((r - l) * s).roundToInt(), ((btm.coerceAtMost(h) - t) * s).roundToInt()).apply {
                    leftMargin = bL + (l * s).roundToInt(); topMargin = bT + (t * s).roundToInt()
                }
            }
            ensureZ()
        }
    }

    // ---- 会话 ----

    fun teardown() {
        sessGen++
        for (j in listOf(eventsJob, statJob, ladderJob, fallbackJob, glJob)) j?.cancel()
        eventsJob = null; statJob = null; ladderJob = null; fallbackJob = null; glJob = null
        try {
            localTrack()?.let { lt -> listOfNotNull(LSINK, bmpLSink, localView as? VideoSink).forEach { lt.removeRenderer(it) } }
            remoteTrack?.let { rt -> listOfNotNull(RSINK, bmpRSink, remoteView as? VideoSink).forEach { rt.removeRenderer(it) } }
        } catch (_: Throwable) {}
        val r = room
        room = null; curRoom = null; remoteTrack = null
        try { r?.disconnect(); r?.release() } catch (_: Throwable) {}
        connecting = false; connected = false; camOn = false; micOn = false; localAdded = false
        glAllowed = true; rectSet = false; ladderLevel = 2; ladderSwitches = 0
        lFrames.set(0); rFrames.set(0)
        val bl = bmpL; val br = bmpR
        bmpL = null; bmpR = null; bmpLSink = null; bmpRSink = null
        if (bl != null || br != null) main.post { for (v in listOf(bl, br)) (v?.parent as? ViewGroup)?.removeView(v) }
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
        try { wifiLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
        wakeLock = null; wifiLock = null
        if (r != null) activity?.let { CallKeepService.stop(it) }
    }

    fun isHuawei(): Boolean = Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)

    private fun prefs() = activity?.getSharedPreferences("native", 0)

    /** GL 可用：本会话未退回位图，且本机没有探测失败过（glWatch 记下 gl_ok=false） */
    fun glReady(): Boolean = glAllowed && prefs()?.getBoolean("gl_ok", true) == true

    /** 页面模式下在页面之下建好视频视图（先为 0 大小，等 setRect 摆放） */
    fun ensureNativeReady(): Boolean {
        val act = activity ?: return false
        if (localView == null || remoteView == null) {
            val parent = web?.parent as? ViewGroup ?: return false
            val rv = TextureViewRenderer(act).apply { visibility = View.INVISIBLE }
            val lv = TextureViewRenderer(act).apply { visibility = View.INVISIBLE }
            parent.addView(rv, 0, FrameLayout.LayoutParams(0, 0))
            parent.addView(lv, 1, FrameLayout.LayoutParams(0, 0))
            remoteView = rv; localView = lv
        }
        return glReady()
    }

    fun acquireNetworkLocks(act: Activity) {
        try {
            val wm = act.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "social:callnet").apply { setReferenceCounted(false); acquire() }
            val pm = act.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "social:callnet").apply { setReferenceCounted(false); acquire() }
        } catch (e: Throwable) { report("locks_fail", e.message ?: e.javaClass.simpleName) }
    }

    fun buildIceServers(): List<PeerConnection.IceServer> =
        listOf(PeerConnection.IceServer.builder("stun:www.app.example:3478").createIceServer())

    /** 每 STAT_SEC 秒上报帧率；每分钟计费一次 */
    fun startStat() {
        stopStat()
        val gn = sessGen
        statJob = scope.launch {
            var pl = lFrames.get(); var pr = rFrames.get(); var sec = 0
            while (gn == sessGen && connected) {
                if (sec % 60 == 0) billingRequest()?.let { req -> launch(Dispatchers.IO) { tickBilling(req) } }
                delay(STAT_SEC * 1000L); sec += STAT_SEC
                val l = lFrames.get(); val r = rFrames.get()
                report("stat", "lfps=${(l - pl) / STAT_SEC} rfps=${(r - pr) / STAT_SEC} lvl=$ladderLevel")
                pl = l; pr = r
            }
        }
    }

    fun stopStat() { statJob?.cancel(); statJob = null }

    private fun billingRequest(): Request? {
        val p = activity?.getSharedPreferences("push", Context.MODE_PRIVATE) ?: return null
        val body = FormBody.Builder().add("room", curRoom ?: "")
            .add("username", p.getString("username", "") ?: "").add("token", p.getString("token", "") ?: "").build()
        return Request.Builder().url("$SITE/api/call/bill").post(body).build()
    }

    /** 页面模式：连上后几秒内页面没有 setRect，就自己摆：远端全屏、本地右上角 */
    fun startFallbackCheck() {
        val gn = sessGen
        fallbackJob = scope.launch {
            delay(4000)
            if (gn != sessGen || !connected || rectSet) return@launch
            report("fallback_layout", "no setRect in 4s")
            val d = (activity?.resources?.displayMetrics?.density ?: 1f)
            for (v in listOf(remoteView, bmpR)) v?.layoutParams = FrameLayout.LayoutParams(-1, -1)
            for (v in listOf(localView, bmpL)) v?.layoutParams = FrameLayout.LayoutParams((120 * d).toInt(), (160 * d).toInt(), Gravity.TOP or Gravity.END)
            ensureZ()
        }
    }

    suspend fun enableCamera(on: Boolean) {
        room?.localParticipant?.setCameraEnabled(on)
        camOn = on
    }

    fun attachLocalRenderer() {
        val lt = localTrack() ?: return
        if (glReady()) (localView as? VideoSink)?.let { lt.addRenderer(it) }
        localAdded = true
        lt.addRenderer(LSINK)
        bmpLSink?.let { lt.addRenderer(it) }
    }

    fun localTrack(): LocalVideoTrack? =
        room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack

    fun enableBmpLocal() {
        if (glReady()) return
        val (iv, s) = bmpView(localView) ?: return
        bmpL = iv; bmpLSink = s; localTrack()?.addRenderer(s)
    }

    fun enableBmpRemote() {
        if (glReady()) return
        val (iv, s) = bmpView(remoteView) ?: return
        bmpR = iv; bmpRSink = s; remoteTrack?.addRenderer(s)
    }

    /** 在 GL 视图的位置放一个 ImageView，和把帧转成 Bitmap 喂给它的 sink */
    private fun bmpView(twin: View?): Pair<ImageView, VideoSink>? {
        val parent = twin?.parent as? ViewGroup ?: return null
        val iv = ImageView(twin.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; z = twin.z }
        parent.addView(iv, parent.indexOfChild(twin) + 1, FrameLayout.LayoutParams(twin.layoutParams as ViewGroup.LayoutParams))
        var n = 0
        return iv to VideoSink { f -> if (n++ % 3 == 0) toBitmap(f)?.let { b -> iv.post { iv.setImageBitmap(b) } } }
    }

    /** I420 → ARGB，宽高各取 1/4 */
    private fun toBitmap(f: VideoFrame): Bitmap? {
        val b = f.buffer.toI420() ?: return null
        try {
            val w = b.width / 4; val h = b.height / 4
            if (w < 1 || h < 1) return null
            val px = IntArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                val yy = (b.dataY.get(y * 4 * b.strideY + x * 4).toInt() and 0xFF) - 16
                val u = (b.dataU.get(y * 2 * b.strideU + x * 2).toInt() and 0xFF) - 128
                val v = (b.dataV.get(y * 2 * b.strideV + x * 2).toInt() and 0xFF) - 128
                val c = 298 * yy
                px[y * w + x] = (0xFF shl 24) or (((c + 409 * v + 128) shr 8).coerceIn(0, 255) shl 16) or
                    (((c - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255) shl 8) or ((c + 516 * u + 128) shr 8).coerceIn(0, 255)
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        } finally { b.release() }
    }

    fun attachBeauty() {
        val act = activity ?: return
        val lt = localTrack() ?: return
        BeautyVideoProcessor.reporter = { s, m -> report(s, m) }
        lt.source.setVideoProcessor(BeautyVideoProcessor.get(act))
    }

    fun startLadder() {
        val gn = sessGen
        ladderJob = scope.launch { ladderLoop(gn) }
    }

    /** 档位：2 = 540x960@20（起步），1 = 360x640@15，0 = 270x480@12 */
    fun applyLadder(level: Int, dl: Int, dr: Int) {
        ladderLevel = level
        val (w, h, fps) = when (level) { 2 -> Triple(540, 960, 20); 1 -> Triple(360, 640, 15); else -> Triple(270, 480, 12) }
        try { localTrack()?.capturer?.changeCaptureFormat(w, h, fps) } catch (e: Throwable) { report("ladder_fail", e.message ?: "?") }
        report("ladder", "lvl=$level ${w}x$h@$fps dl=$dl dr=$dr")
    }

    /** 页面在视频之上；本地预览在远端之上 */
    fun ensureZ() {
        main.post {
            remoteView?.z = 0f; bmpR?.z = 0f
            localView?.z = 1f; bmpL?.z = 1f
            web?.z = 2f
        }
    }

    fun onEvent(event: RoomEvent) {
        when (event) {
            is RoomEvent.TrackSubscribed -> (event.track as? VideoTrack)?.let { onRemoteVideo(it) }
            is RoomEvent.ParticipantDisconnected -> end("PEER_LEFT")
            is RoomEvent.Disconnected -> end(event.reason.name)
            else -> {}
        }
    }

    private fun onRemoteVideo(t: VideoTrack) {
        remoteTrack = t
        t.addRenderer(RSINK)
        report("remote_video", "subscribed")
        val rv = remoteView
        if (rv is VideoSink && glReady()) {
            t.addRenderer(rv)
            rv.visibility = View.VISIBLE
            prefs()?.edit()?.putBoolean("gl_probe", true)?.apply()
            val gn = sessGen
            glJob = scope.launch { glWatch(gn, t) }
        } else enableBmpRemote()
    }

    private fun end(reason: String) {
        if (!isCallActive()) return
        emit("disconnected", byUs = false, reason = reason)
        val gn = sessGen
        scope.launch { if (gn == sessGen) stopNativeCallQuietly() }
    }
}
