/*
 * Decides once whether GL rendering of the remote video works. It waits up to 6 s for remote
 * frames; if none arrive, it turns GL off, hides the GL view and switches both sides to bitmap
 * rendering.
 */
package com.brabera.app

import android.view.View
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import livekit.org.webrtc.VideoSink

// GL probe: ถ้าไม่มีเฟรม remote ภายใน 6 วินาที สลับไปใช้ Bitmap ทันที ตัดสินใจครั้งเดียว
internal suspend fun glWatch(gn: Int, remoteTrack: VideoTrack) {
        var ok = false
        // 12 checks 500 ms apart give 6 s. A changed sessGen ends the watch at once, with no
        // preference writes.
        for (i in 0 until 12) { delay(500); if (gn != NativeCall.sessGen) return; if (NativeCall.rFrames.get() > 0) { ok = true; break } }
        // gl_probe is cleared whether the probe passes or fails.
        try { NativeCall.activity?.getSharedPreferences("native", 0)?.edit()?.putBoolean("gl_probe", false)?.apply() } catch (_: Throwable) {}
        if (ok) { NativeCall.report("gl_ok", "rframes=" + NativeCall.rFrames.get()); return }
        NativeCall.report("gl_fallback", "no remote frame in 6s"); NativeCall.glAllowed = false
        try { NativeCall.activity?.getSharedPreferences("native", 0)?.edit()?.putBoolean("gl_ok", false)?.apply() } catch (_: Throwable) {}
        try { NativeCall.remoteView?.let { remoteTrack.removeRenderer(it as VideoSink) } } catch (_: Throwable) {}
        try { NativeCall.activity?.runOnUiThread { NativeCall.remoteView?.visibility = View.INVISIBLE } } catch (_: Throwable) {}
        if (NativeCall.bmpR == null) try { NativeCall.enableBmpRemote() } catch (_: Throwable) {}
        if (NativeCall.bmpL == null) try { NativeCall.enableBmpLocal() } catch (_: Throwable) {}
}
