/*
 * Runs camera frames through a native beauty and face-reshape filter chain before handing them to
 * the downstream video sink, and passes the original frame through whenever processing is off,
 * busy, late or failing. Capture callbacks hand at most one frame at a time to a single worker
 * thread. The worker converts I420 to tone-mapped RGBA, feeds smoothed face landmarks to the
 * reshape filter when it is present, runs the chain and copies its I420 output into a new frame. A
 * watch thread checks every second whether the worker has held a frame too long; it then turns on
 * bypass, and after a second stall it persists an unstable flag that keeps beauty off until the
 * user re-enables it. User settings sit in volatile fields, are saved to preferences, and are
 * applied to the native filters on the worker.
 */
package com.brabera.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import com.pixpark.gpupixel.FaceDetector
import com.pixpark.gpupixel.GPUPixel
import com.pixpark.gpupixel.GPUPixelFilter
import com.pixpark.gpupixel.GPUPixelSinkRawYuv
import com.pixpark.gpupixel.GPUPixelSourceRawData
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink

/**
 * One shared instance per process, obtained through get(). Native filter objects are only created,
 * used and destroyed on the worker thread.
 */
class BeautyVideoProcessor private constructor(context: Context) : VideoProcessor {
    companion object {
        private const val PREFS_NAME = "beauty_prefs"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_SMOOTH = "smooth"
        private const val KEY_WHITE = "white"
        private const val KEY_TEXTURE = "texture"
        private const val KEY_ROSY = "rosy"
        private const val KEY_LIGHT = "light"
        private const val KEY_PRESET = "preset"
        private const val KEY_THIN = "thin"
        private const val KEY_BIG = "big"
        private const val DEF_SMOOTH = 55
        private const val DEF_WHITE = 30
        private const val DEF_TEXTURE = 50
        private const val DEF_ROSY = 20
        private const val DEF_LIGHT = 30
        private const val DEF_PRESET = 0
        private const val DEF_THIN = 35
        private const val DEF_BIG = 25
        /**
         * Filter value reached at a setting of 100, scaled linearly. For example cfgThin 35 gives
         * 0.35 * 0.32 = 0.112.
         */
        private const val THIN_MAX = 0.32f
        private const val BIG_MAX = 0.13f
        /**
         * Detector results shorter than this count as misses, and only this many floats are
         * smoothed and sent.
         */
        private const val LANDMARK_FLOATS = 212
        /**
         * A change larger than this in any landmark float snaps that float straight to the
         * detection and zeroes every velocity.
         */
        private const val JUMP_THRESHOLD = 0.05f
        /**
         * Per-frame velocity cap. With at most 3 extrapolated frames, a point drifts no more than
         * 0.024 from its smoothed value.
         */
        private const val VEL_CAP = 0.008f
        /**
         * A frame older than this since enqueue is dropped and never reaches the sink.
         */
        private const val FRESH_MS = 100L
        private const val KEY_UNSTABLE = "beauty_unstable"
        private const val STALL_MS = 1200L
        private const val WATCH_INTERVAL_MS = 1000L
        private const val RESET_COOLDOWN_MS = 20_000L

        @Volatile private var instance: BeautyVideoProcessor? = null
        @Volatile var reporter: ((String, String) -> Unit)? = null
        /**
         * Double-checked locking on the class object. The instance holds the application context,
         * so an activity passed in is not retained.
         */
        fun get(context: Context): BeautyVideoProcessor = instance ?: synchronized(BeautyVideoProcessor::class.java) { instance ?: BeautyVideoProcessor(context.applicationContext).also { instance = it } }
        /**
         * Any exception thrown by the reporter is swallowed, so diagnostics can never interrupt
         * frame handling.
         */
        fun rep(stage: String, msg: String) { try { reporter?.invoke(stage, msg) } catch (e: Throwable) {} }
    }
    private val appContext = context.applicationContext
    /**
     * Set only after ensureInit builds a full chain, and cleared by every teardown. It is read
     * from both the capture and worker threads.
     */
    @Volatile private var ready = false
    @Volatile
    private var videoSink: VideoSink? = null
    private var sourceRaw: GPUPixelSourceRawData? = null
    private var beautyFilter: GPUPixelFilter? = null
    private var reshapeFilter: GPUPixelFilter? = null
    private var yuvSink: GPUPixelSinkRawYuv? = null
    private val workerThread = HandlerThread("beauty-worker").apply { start() }
    private val worker = Handler(workerThread.looper)
    /**
     * Single-slot gate for frames in flight. The capture thread claims it with a CAS, the worker
     * reopens it in finally, and the watchdog reads it to tell whether a frame is in flight.
     */
    private val workerFree = AtomicBoolean(true)
    private val watchThread = HandlerThread("beauty-watch").apply { start() }
    private val watch = Handler(watchThread.looper)
    /**
     * While set, frames pass unchanged on both the capture and the worker side. The watchdog, the
     * init give-up and bad output set it; resetPipeline, capture start and setBeautyParams can
     * clear it.
     */
    @Volatile private var bypass = false
    /**
     * Time of the last enqueue or completion. The watchdog measures stalls against it.
     */
    @Volatile private var lastDoneMs = 0L
    @Volatile private var stallCount = 0
    /**
     * unstable survives restarts through preferences. hardFailed lives only in memory and follows
     * three init failures.
     */
    @Volatile private var unstable = false
    @Volatile private var hardFailed = false
    @Volatile private var initFails = 0
    /**
     * Count of consecutive frames whose native output was unusable. It drives reporting, one
     * self-heal and the give-up.
     */
    private var badStreak = 0
    private var selfHealed = false
    @Volatile private var lastResetMs = 0L
    @Volatile private var watchdogEvents = 0L
    private var faceDetector: FaceDetector? = null
    @Volatile private var landmarkReady = false
    private var reshapeActive = false
    private var detTick = 0
    /**
     * The three arrays are the smoothed landmark positions, the per-frame velocity of each float,
     * and the predicted values sent to the filter. All are guarded by the lmSm monitor.
     */
    private val lmSm = FloatArray(LANDMARK_FLOATS)
    private val lmV = FloatArray(LANDMARK_FLOATS)
    private val lmOut = FloatArray(LANDMARK_FLOATS)
    private var sinceDetect = 0
    private var missStreak = 0
    private var reshapeSlow = 0
    private var reshapeFailedOnce = false
    /**
     * Detection runs on ticks that are multiples of this value, which stays between 2 and 5.
     */
    private var detectEvery = 2
    private var detectMsAvg = 0.0
    /**
     * RGBA scratch buffer, reused while the frame size stays the same.
     */
    private var rgbaBytes: ByteArray? = null
    private var beautyOutCount = 0L
    private var passthroughCount = 0L
    private var droppedStaleCount = 0L
    private var lastStatMs = 0L

    private var procFrameCount = 0L

    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Volatile private var beautyEnabled = true
    @Volatile private var cfgSmooth = DEF_SMOOTH
    @Volatile private var cfgWhite = DEF_WHITE
    @Volatile private var cfgTexture = DEF_TEXTURE
    @Volatile private var cfgRosy   = DEF_ROSY
    @Volatile private var cfgLight  = DEF_LIGHT
    @Volatile private var cfgPreset = DEF_PRESET
    @Volatile private var cfgThin = DEF_THIN
    @Volatile private var cfgBig = DEF_BIG

    // Fixed-point (x256) lookup tables for BT.601 YUV -> RGB conversion
    private val yBase = IntArray(256); private val rV = IntArray(256); private val gU = IntArray(256)
    private val gV = IntArray(256); private val bU = IntArray(256)
    /**
     * Map each clamped RGB channel through the light gain and the rosy tint set by buildToneLut.
     */
    private val toneR = IntArray(256); private val toneG = IntArray(256); private val toneB = IntArray(256)

    init {
        for (i in 0..255) {
            // Worked values: luma 16 maps to 0, and luma 235 maps to 219 * 298 = 65262, which
            // becomes 254 after the shift by 8.
            yBase[i] = (i - 16).coerceIn(0, 255) * 298
            val d = i - 128
            // gU carries no rounding term because gV already adds 128 to the green sum. For a grey
            // pixel with Y=U=V=128, red is (33376 + 128) >> 8 = 130.
            rV[i] = 409 * d + 128; gU[i] = -100 * d; gV[i] = -208 * d + 128; bU[i] = 516 * d + 128
        }
        // Settings are read once at construction. An unstable flag saved by an earlier run keeps
        // bypass on from the next capture start.
        beautyEnabled = prefs.getBoolean(KEY_ENABLED, true)
        cfgSmooth = prefs.getInt(KEY_SMOOTH, DEF_SMOOTH); cfgWhite = prefs.getInt(KEY_WHITE, DEF_WHITE)
        cfgTexture = prefs.getInt(KEY_TEXTURE, DEF_TEXTURE); cfgRosy = prefs.getInt(KEY_ROSY, DEF_ROSY)
        cfgLight = prefs.getInt(KEY_LIGHT, DEF_LIGHT); cfgPreset = prefs.getInt(KEY_PRESET, DEF_PRESET)
        cfgThin = prefs.getInt(KEY_THIN, DEF_THIN); cfgBig = prefs.getInt(KEY_BIG, DEF_BIG)
        unstable = prefs.getBoolean(KEY_UNSTABLE, false)
        // Starts the stall clock now so the first watchdog pass does not measure from zero.
        lastDoneMs = System.currentTimeMillis()
        buildToneLut()
    }

    override fun setSink(sink: VideoSink?) { videoSink = sink }

    override fun onCapturerStarted(success: Boolean) {
        // Removing the callback first keeps repeated capture starts from stacking several watchdog
        // loops.
        watch.removeCallbacks(watchTask); watch.postDelayed(watchTask, WATCH_INTERVAL_MS)
        lastDoneMs = System.currentTimeMillis()
        // Per-capture counters are reset, so each capture gets a fresh stall count and one
        // self-heal attempt.
        stallCount = 0; badStreak = 0; selfHealed = false
        // The worker reshapes under the same lock.
        synchronized(lmSm) {
            landmarkReady = false; reshapeActive = false; detTick = 0; sinceDetect = 0; missStreak = 0 ; reshapeSlow = 0; detectEvery = 2; detectMsAvg = 0.0
            Arrays.fill(lmSm, 0f); Arrays.fill(lmV, 0f); Arrays.fill(lmOut, 0f)
        }
        // Bypass is recomputed from the latched flags only, which clears a watchdog bypass left
        // over from an earlier capture.
        bypass = unstable || hardFailed
        // Init is posted because native objects are only touched on the worker. It runs only when
        // the capturer started.
        if (success && !unstable && !hardFailed) worker.post { ensureInit() }
    }

    override fun onCapturerStopped() {}

    override fun onFrameCaptured(frame: VideoFrame) {
        // With no sink, the frame is dropped.
        val sink = videoSink ?: return
        // Disabled beauty or bypass forwards the original frame untouched.
        if (!beautyEnabled) { try { sink.onFrame(frame) } catch (e: Throwable) {} ; return }
        if (bypass) { try { sink.onFrame(frame) } catch (e: Throwable) {} ; return }
        // Only one frame may be queued. Frames arriving while the worker is busy are forwarded
        // unprocessed rather than waiting.
        if (workerFree.compareAndSet(true, false)) {
            // retain keeps the buffer alive after this callback returns. If it fails, the gate is
            // reopened and the frame is skipped.
            try { frame.retain() } catch (e: Throwable) { workerFree.set(true); return }
            val enqMs = System.currentTimeMillis()
            // The watchdog measures this frame's time in flight, not the pause before it.
            lastDoneMs = enqMs
            worker.post {
                try { processOnWorker(frame, sink, enqMs) }
                finally { try { frame.release() } catch (e: Throwable) {} ; lastDoneMs = System.currentTimeMillis(); workerFree.set(true) }
            }
        } else { try { sink.onFrame(frame) } catch (e: Throwable) {} }
    }

    /**
     * withReshape false builds a beauty-only chain, source to beauty to YUV sink.
     */
    private fun ensureInit(withReshape: Boolean = true) {
        if (ready) return
        if (hardFailed || unstable) return
        try {
            GPUPixel.Init(appContext)
            // Kept in the fields at once, so a failure later in init destroys them.
            val src = GPUPixelSourceRawData.Create().also { sourceRaw = it }; val beauty = GPUPixelFilter.Create("BeautyFaceFilter").also { beautyFilter = it }; val yuv = GPUPixelSinkRawYuv.create().also { yuvSink = it }
            // Reshape joins the chain only when requested and no earlier self-heal removed it. The
            // face detector is created once and survives rebuilds, since destroyNative leaves it
            // alone.
            if (withReshape && !reshapeFailedOnce) {
                val reshape = GPUPixelFilter.Create("FaceReshapeFilter")
                src.AddSink(beauty); beauty.AddSink(reshape); reshape.AddSink(yuv)
                reshapeFilter = reshape
                if (faceDetector == null) faceDetector = FaceDetector.Create()
                rep("beauty_init", "ok chain v7 beauty+reshape")
            } else {
                src.AddSink(beauty); beauty.AddSink(yuv); reshapeFilter = null
                rep("beauty_init", "ok chain v7 beauty-only")
            }
            // Settings are pushed before ready is set, so the first processed frame already uses
            // the current values.
            applySettingsToFilters(); ready = true
            badStreak = 0; initFails = 0
        } catch (e: Throwable) {
            // The third consecutive failure sets hardFailed and bypass. Failure messages are
            // reported only for the first three failures.
            destroyNative(); ready = false; initFails++
            if (initFails <= 3) rep("beauty_init_fail", (e.message ?: e.javaClass.simpleName) + " | " + e.javaClass.name)
            if (initFails >= 3) { hardFailed = true; bypass = true; rep("beauty_init_giveup", "init failed 3x, beauty disabled on this device") }
        }
    }

    /**
     * Runs on the worker after the watchdog's first stall and rebuilds the chain from scratch.
     */
    private fun resetPipeline() {
        try {
            if (unstable || hardFailed) { bypass = true; return }
            destroyNative(); ready = false
            ensureInit(!reshapeFailedOnce)
            // Bypass is lifted only when the rebuild succeeded and fewer than two stalls have
            // occurred.
            if (ready && !unstable && stallCount < 2) {
                bypass = false; lastDoneMs = System.currentTimeMillis()
                rep("beauty_reset", "ok, beauty resumed")
            } else { rep("beauty_reset_fail", "stay bypass") }
        } catch (e: Throwable) { rep("beauty_reset_fail", e.message ?: e.javaClass.simpleName) }
    }

    private fun destroyNative() {
        // Each object is destroyed in its own try, so one failing Destroy does not skip the rest.
        try { sourceRaw?.Destroy() } catch (e: Throwable) {}
        try { beautyFilter?.Destroy() } catch (e: Throwable) {}
        try { reshapeFilter?.Destroy() } catch (e: Throwable) {}
        try { yuvSink?.destroy() } catch (e: Throwable) {}
        sourceRaw = null; beautyFilter = null; reshapeFilter = null; yuvSink = null
    }

    private fun processOnWorker(frame: VideoFrame, sink: VideoSink, enqMs: Long) {
        procFrameCount++
        if (bypass) { try { sink.onFrame(frame) } catch (e: Throwable) {} ; passthroughCount++; return }
        // Lazy init covers a failed init at capture start and beauty being switched on later.
        if (!ready) { ensureInit() }
        if (!ready) { passthroughCount++; sink.onFrame(frame); maybeStat(); return }
        var i420: VideoFrame.I420Buffer? = null
        try {
            // toI420 returns a new reference, also when it is the source buffer itself, so it is
            // always released in finally.
            i420 = frame.buffer.toI420() ?: run { sink.onFrame(frame); return }
            val w = i420.width; val h = i420.height
            if (w < 2 || h < 2) { sink.onFrame(frame); return }
            // For example, 640x480 needs 1,228,800 bytes, and the buffer is reallocated only when
            // that size changes.
            var rgba = rgbaBytes?.takeIf { it.size == w * h * 4 } ?: ByteArray(w * h * 4).also { rgbaBytes = it }
            i420ToRgbaFast(i420, w, h, rgba)
            val rot = frame.rotation
            var rw = w; var rh = h
            // Rotation is baked into the pixels, and 90 or 270 swaps the dimensions: 640x480 at 90
            // becomes 480x640. The output frame is therefore built with rotation 0.
            if (rot != 0 && rot != 360) {
                rgba = GPUPixel.rotateRgbaImage(rgba, w, h, rot)
                if (rot == 90 || rot == 270) { rw = h; rh = w }
            }
            // Checked before the GPU pass so stale frames cost no native work. A stale frame is
            // dropped entirely.
            if (System.currentTimeMillis() - enqMs > FRESH_MS) { droppedStaleCount++; maybeStat(); return }
            // Reshape updates hold the landmark lock shared with capture start. On any error, an
            // empty landmark array is sent so the filter stops warping with stale points.
            if (reshapeFilter != null) { try { synchronized(lmSm) { updateReshape(rgba, rw, rh) } } catch (e: Throwable) { try { reshapeFilter?.SetProperty("face_landmark", FloatArray(0)) } catch (e: Throwable) {} } }
            // Stride rw * 4 matches the tightly packed RGBA written above.
            sourceRaw?.ProcessData(rgba, rw, rh, rw * 4, 0)
            val out = yuvSink?.getI420Buffer(); val ow = yuvSink?.getWidth() ?: 0; val oh = yuvSink?.getHeight() ?: 0
            // I420 size check. For example, 480x640 needs 307200 + 2 * 76800 = 460,800 bytes, and
            // less counts as bad output.
            val expected = ow * oh * 3 / 2
            if (out != null && ow > 0 && oh > 0 && out.capacity() >= expected) {
                badStreak = 0
                // Checked again after the GPU pass, which can itself take long enough to make the
                // frame stale.
                if (System.currentTimeMillis() - enqMs > FRESH_MS) { droppedStaleCount++; maybeStat(); return }
                // consumed marks ownership passing to the new frame. jb is released here only if
                // the frame was never built and delivered.
                val jb = JavaI420Buffer.allocate(ow, oh); var consumed = false
                try {
                    copyDirectI420(out, ow, oh, jb)
                    val nf = VideoFrame(jb, 0, frame.timestampNs)
                    sink.onFrame(nf); nf.release(); consumed = true
                    beautyOutCount++
                } finally { if (!consumed) { try { jb.release() } catch (e: Throwable) {} } }
                maybeStat(); return
            }
            passthroughCount++
            if (++badStreak == 1 || badStreak % 100 == 0) {
                rep("beauty_badout", "ow=$ow oh=$oh cap=${out?.capacity() ?: 0} n=$badStreak")
            }
            // At 40 consecutive bad frames, one rebuild is attempted per capture. If reshape was
            // in the chain, it is dropped for the rest of this instance's life.
            if (badStreak == 40 && !selfHealed) {
                selfHealed = true
                if (reshapeFilter != null) { reshapeFailedOnce = true; rep("beauty_selfheal", "rebuild without reshape after empty output") }
                else { rep("beauty_selfheal", "rebuild chain after empty output") }
                destroyNative(); ready = false; ensureInit(!reshapeFailedOnce)
            } else if (badStreak > 120) { bypass = true; rep("beauty_badout_giveup", "output empty, beauty bypassed this call") }
            sink.onFrame(frame); maybeStat()
        } catch (e: Throwable) {
            passthroughCount++
            rep("beauty_process_fail", (e.message ?: e.javaClass.simpleName) + " | " + e.javaClass.name)
            try { sink.onFrame(frame) } catch (e2: Throwable) {} ; maybeStat()
        } finally { try { i420?.release() } catch (re: Throwable) {} }
    }

    /**
     * Called under the lmSm lock. Sending an empty landmark array is how reshape is switched off
     * in the filter.
     */
    private fun updateReshape(rgba: ByteArray, w: Int, h: Int) {
        val rs = reshapeFilter ?: return
        val det = faceDetector
        if (reshapeDisabled) {
            if (reshapeActive) { try { rs.SetProperty("face_landmark", FloatArray(0)) } catch (e: Throwable) {}; reshapeActive = false }
            return
        }
        if (cfgThin <= 0 && cfgBig <= 0) {
            if (reshapeActive) { try { rs.SetProperty("face_landmark", FloatArray(0)) } catch (e: Throwable) {}; reshapeActive = false }
            return
        }
        rs.SetProperty("thin_face", (cfgThin.toFloat()/100f) * THIN_MAX)
        rs.SetProperty("big_eye", (cfgBig.toFloat()/100f) * BIG_MAX)
        detTick++; sinceDetect++
        val needDetect = !landmarkReady || (detTick % detectEvery == 0)
        if (needDetect && det != null) {
            val t0 = android.os.SystemClock.elapsedRealtime()
            var got: FloatArray? = null
            try { got = det.detect(rgba, w, h, w * 4, 0, 0) } catch (e: Throwable) { got = null }
            val dt = (android.os.SystemClock.elapsedRealtime() - t0).toDouble()
            // Exponential average with weight 0.2. An average of 20 ms and a new sample of 40 ms
            // give 24 ms.
            detectMsAvg = if (detectMsAvg <= 0.0) dt else detectMsAvg * 0.8 + dt * 0.2
            // Slower detection -> detect less often
            detectEvery = when { detectMsAvg > 55.0 -> 5; detectMsAvg > 32.0 -> 4; detectMsAvg > 18.0 -> 3; else -> 2 }
            // Six slow detections in a row set reshapeDisabled, after which the early return at
            // the top keeps reshape off.
            if (detectMsAvg > 75.0) {
                if (++reshapeSlow >= 6 && !reshapeDisabled) {
                    reshapeDisabled = true
                    try { rs.SetProperty("face_landmark", FloatArray(0)) } catch (e: Throwable) {}
                    reshapeActive = false
                    rep("beauty_reshape_off", "detect ${detectMsAvg.toInt()}ms, reshape off this call")
                    return
                }
            } else { reshapeSlow = 0 }
            // Three misses in a row drop the landmarks. Until then, prediction continues from the
            // last smoothed values.
            if (got == null || got.size < LANDMARK_FLOATS) { if (++missStreak >= 3) landmarkReady = false }
            else { missStreak = 0; acceptLandmarks(got) }
            sinceDetect = 0
        }
        if (!landmarkReady) { if (reshapeActive) { try { rs.SetProperty("face_landmark", FloatArray(0)) } catch (e: Throwable) {}; reshapeActive = false }; return }
        buildPredicted(); rs.SetProperty("face_landmark", lmOut); reshapeActive = true
    }

    /**
     * The first detection is copied as is. Later ones move each float 55% toward the detection, or
     * fully when it jumped.
     */
    private fun acceptLandmarks(src: FloatArray) {
        if (!landmarkReady) { System.arraycopy(src, 0, lmSm, 0, LANDMARK_FLOATS); Arrays.fill(lmV, 0f); landmarkReady = true; return }
        val iv = detectEvery.coerceAtLeast(1).toFloat(); var jumped = false; var maxd = 0f
        for (i in 0 until LANDMARK_FLOATS) {
            val d = src[i] - lmSm[i]; val ad = if (d < 0f) -d else d; if (ad > maxd) maxd = ad; if (ad > JUMP_THRESHOLD) jumped = true
            // Velocity is spread over detectEvery frames. For example, d=0.01 with detectEvery 2
            // targets 0.005 per frame, so lmV becomes 0.6 * old + 0.002.
            lmV[i] = 0.6f * lmV[i] + 0.4f * (d / iv); val alpha = if (ad > JUMP_THRESHOLD) 1.0f else 0.55f; lmSm[i] += alpha * d
        }
        if (jumped) { Arrays.fill(lmV, 0f) }
    }
    // Extrapolates smoothed landmarks with capped velocity for frames between detections
    private fun buildPredicted() {
        // Extrapolation stops after 3 frames without a detection. Velocity is damped by 0.85 and
        // capped, for example 0.02 becomes 0.017 and then 0.008. Results are clamped to [0, 1].
        val extra = sinceDetect.coerceIn(0, 3).toFloat()
        for (i in 0 until LANDMARK_FLOATS) { var v = lmV[i] * 0.85f; if (v > VEL_CAP) v = VEL_CAP else if (v < -VEL_CAP) v = -VEL_CAP; var p = lmSm[i] + v * extra; if (p < 0f) p = 0f else if (p > 1f) p = 1f; lmOut[i] = p }
    }
    private var reshapeDisabled = false
    /**
     * Reports counters and heap usage at most once every 3 seconds.
     */
    private fun maybeStat() {
        try {
            val now = System.currentTimeMillis(); if (now - lastStatMs < 3000L) return
            lastStatMs = now
            val rt = Runtime.getRuntime(); val usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024L*1024L); val maxMb = rt.maxMemory() / (1024L*1024L)
            rep("beauty_stat", "frames=$procFrameCount out=$beautyOutCount pass=$passthroughCount dropStale=$droppedStaleCount bypass=$bypass wd=$watchdogEvents mem=${usedMb}/${maxMb}MB ready=$ready")
        } catch (e: Throwable) {}
    }
    /**
     * Walks 2x2 luma blocks that share one chroma sample. Bounds checks cover the last column and
     * row when the width or height is odd, and yo2 falls back to the current row. Output is
     * tightly packed at w * 4 bytes per row.
     */
    private fun i420ToRgbaFast(src: VideoFrame.I420Buffer, w: Int, h: Int, out: ByteArray) {
        val yb = src.dataY; val ub = src.dataU; val vb = src.dataV; val ys = src.strideY; val us = src.strideU; val vs = src.strideV
        var row = 0
        while (row < h) {
            val yo = row * ys; val yo2 = if (row + 1 < h) (row + 1) * ys else yo; val u = (row / 2) * us; val v = (row / 2) * vs
            var col = 0
            while (col < w) {
                val uu = ub[u + col / 2].toInt() and 0xFF; val vv = vb[v + col / 2].toInt() and 0xFF
                val rp = rV[vv]; val gp = gU[uu] + gV[vv]; val bp = bU[uu]
                var idx = yo + col; var o = row * w + col; val y0 = yb[idx].toInt() and 0xFF
                writeRgb(out, o*4, yBase[y0], rp, gp, bp)
                if (col + 1 < w) { writeRgb(out, (o+1)*4, yBase[yb[idx+1].toInt() and 0xFF], rp, gp, bp) }
                if (row + 1 < h) {
                    idx = yo2 + col; o += w; writeRgb(out, o*4, yBase[yb[idx].toInt() and 0xFF], rp, gp, bp)
                    if (col + 1 < w) { writeRgb(out, (o+1)*4, yBase[yb[idx+1].toInt() and 0xFF], rp, gp, bp) }
                }
                col += 2
            }
            row += 2
        }
    }
    private fun writeRgb(out: ByteArray, pos: Int, yb: Int, rp: Int, gp: Int, bp: Int) {
        // The shift by 8 removes the x256 table scale. Channels are clamped to 0..255 before the
        // tone lookup, and alpha is always 255.
        var r = (yb + rp) shr 8; var g = (yb + gp) shr 8; var b = (yb + bp) shr 8
        if (r < 0) r = 0 else if (r > 255) r = 255; if (g < 0) g = 0 else if (g > 255) g = 255; if (b < 0) b = 0 else if (b > 255) b = 255
        out[pos] = toneR[r].toByte(); out[pos+1] = toneG[g].toByte(); out[pos+2] = toneB[b].toByte(); out[pos+3] = 0xFF.toByte()
    }
    /**
     * Gain stretches values around 128 and the rosy tint shifts red up and blue down. With light
     * 30 and rosy 20, input 200 becomes 206.05, giving R 211, G 207 and B 204.
     */
    private fun buildToneLut() {
        val gain = 1.0f + (cfgLight.toFloat() / 100.0f) * 0.28f; val rosyR = (cfgRosy.toFloat() / 100.0f) * 26.0f
        for (i in 0..255) {
            val v = ((i - 128) * gain + 128); val r = v + rosyR * 1.0f; val g = v + rosyR * 0.30f; val b = v - rosyR * 0.35f
            toneR[i] = r.coerceIn(0f, 255f).toInt(); toneG[i] = g.coerceIn(0f, 255f).toInt(); toneB[i] = b.coerceIn(0f, 255f).toInt()
        }
    }
    /**
     * The source holds packed Y, then U, then V planes, with chroma at (w+1)/2 by (h+1)/2. For
     * 480x640, U starts at 307200 and V at 384000.
     */
    private fun copyDirectI420(src: java.nio.ByteBuffer, w: Int, h: Int, dst: JavaI420Buffer) {
        val cw = (w + 1) / 2; val ch = (h + 1) / 2; val dy = dst.dataY
        copyDPlane(src, 0, w, h, w, dy, dst.strideY)
        val uOff = w * h; val du = dst.dataU
        copyDPlane(src, uOff, cw, ch, cw, du, dst.strideU)
        val vOff = uOff + cw * ch; val dv = dst.dataV
        copyDPlane(src, vOff, cw, ch, cw, dv, dst.strideV)
    }
    /**
     * Copies row by row into the destination stride, using a slice limited to planeW. Both buffer
     * positions are restored afterwards.
     */
    private fun copyDPlane(src: java.nio.ByteBuffer, srcOff: Int, planeW: Int, planeH: Int, srcStride: Int, dstBuf: java.nio.ByteBuffer, dstStride: Int) {
        val saved0 = src.position(); var row = 0
        while (row < planeH) {
            src.position(row * srcStride + srcOff); val rowSlice = src.slice(); rowSlice.limit(planeW)
            val savedDst = dstBuf.position(); dstBuf.position(row * dstStride); dstBuf.put(rowSlice)
            dstBuf.position(savedDst); row++
        }
        src.position(saved0)
    }
    /**
     * Maps 0..100 settings to filter ranges, so smooth 55 gives 0.484. The tone tables are rebuilt
     * here too.
     */
    private fun applySettingsToFilters() {
        try {
            beautyFilter?.SetProperty("skin_smoothing", (cfgSmooth.toFloat()/100f) * 0.88f); beautyFilter?.SetProperty("whiteness", (cfgWhite.toFloat()/100f) * 0.62f); beautyFilter?.SetProperty("sharpen", (cfgTexture.toFloat()/100f) * 0.85f)
            reshapeFilter?.SetProperty("thin_face", (cfgThin.toFloat()/100f) * THIN_MAX); reshapeFilter?.SetProperty("big_eye", (cfgBig.toFloat()/100f) * BIG_MAX)
            buildToneLut()
        } catch (e: Throwable) {}
    }
    /**
     * Returns nine comma-separated values in the same order as the parameters of setBeautyParams.
     */
    fun getH5Params(): String = ((if (beautyEnabled) 1 else 0).toString() + "," + cfgSmooth + "," + cfgWhite + "," + cfgTexture + "," + cfgRosy + "," + cfgLight + "," + cfgPreset + "," + cfgThin + "," + cfgBig)
    /**
     * Changes only the on flag, smooth and white, and keeps the other stored settings.
     */
    fun setH5Params(on: Int, smooth: Int, white: Int) = setBeautyParams(on, smooth, white, cfgTexture, cfgRosy, cfgLight, cfgPreset, cfgThin, cfgBig)
    fun setBeautyParams(on: Int, smooth: Int, white: Int, texture: Int, rosy: Int, light: Int, preset: Int, thin: Int = cfgThin, bigEye: Int = cfgBig) {
        beautyEnabled = (on == 1)
        // Values are clamped to 0..100, and preset to 0..2.
        cfgSmooth = smooth.coerceIn(0, 100); cfgWhite = white.coerceIn(0, 100); cfgTexture = texture.coerceIn(0, 100); cfgRosy = rosy.coerceIn(0, 100); cfgLight = light.coerceIn(0, 100); cfgPreset = preset.coerceIn(0, 2)
        cfgThin = thin.coerceIn(0, 100); cfgBig = bigEye.coerceIn(0, 100)
        try { prefs.edit().putBoolean(KEY_ENABLED, beautyEnabled).putInt(KEY_SMOOTH, cfgSmooth).putInt(KEY_WHITE, cfgWhite).putInt(KEY_TEXTURE, cfgTexture).putInt(KEY_ROSY, cfgRosy).putInt(KEY_LIGHT, cfgLight).putInt(KEY_PRESET, cfgPreset).putInt(KEY_THIN, cfgThin).putInt(KEY_BIG, cfgBig).apply() } catch (e: Throwable) {}
        // Enabling clears every latch, so a device marked unstable gets another try.
        if (beautyEnabled) { unstable = false; hardFailed = false; initFails = 0; stallCount = 0; bypass = false; lastDoneMs = System.currentTimeMillis(); try { prefs.edit().putBoolean(KEY_UNSTABLE, false).apply() } catch (e: Throwable) {} }
        // Native updates are posted to the worker, which owns the filters.
        worker.post { if (!ready && beautyEnabled) { ensureInit() }; if (ready) applySettingsToFilters() }
        rep("beauty_user_set", "on=$beautyEnabled sm=$cfgSmooth wh=$cfgWhite tx=$cfgTexture rs=$cfgRosy lt=$cfgLight ps=$cfgPreset th=$cfgThin be=$cfgBig")
    }
    fun onCallEnd() {}
    /**
     * Watchdog callbacks are removed first. Cleanup is posted before quitSafely, which still runs
     * messages already queued. Clearing instance lets get() build a fresh processor.
     */
    fun destroy() {
        try { watch.removeCallbacksAndMessages(null) } catch (e: Throwable) {}
        worker.post {
            try { destroyNative(); try { faceDetector?.destroy() } catch (e: Throwable) {}; faceDetector = null } finally { ready = false }
        }
        workerThread.quitSafely(); watchThread.quitSafely(); synchronized(BeautyVideoProcessor::class.java) { instance = null }
    }
    // Watchdog: bypasses processing when the worker stalls, latches "unstable" after repeated stalls
    private val watchTask = object : Runnable {
        override fun run() {
            try {
                // Acts only while a frame is in flight and bypass is not already on.
                if (!workerFree.get() && !bypass) {
                    val now = System.currentTimeMillis(); val stuck = now - lastDoneMs
                    if (stuck > STALL_MS) {
                        bypass = true; watchdogEvents++; stallCount++
                        rep("beauty_watchdog", "stall ${stuck}ms, bypass on #$stallCount")
                        // A second stall, or an already unstable device, latches unstable.
                        // Otherwise the pipeline is rebuilt, at most once every 20 seconds.
                        if (stallCount >= 2 || unstable) {
                            if (!unstable) { unstable = true; try { prefs.edit().putBoolean(KEY_UNSTABLE, true).apply() } catch (e: Throwable) {} }
                            rep("beauty_latch", "device unstable, beauty off (stall=$stallCount)")
                        } else if (now - lastResetMs > RESET_COOLDOWN_MS) { lastResetMs = now; worker.post { resetPipeline() } }
                    }
                }
            } catch (e: Throwable) {}
            // Reschedules itself each pass, including after an exception.
            watch.postDelayed(this, WATCH_INTERVAL_MS)
        }
    }
}
