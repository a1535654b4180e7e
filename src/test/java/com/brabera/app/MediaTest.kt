/*
 * Robolectric tests of two media paths: the beauty settings and camera-frame processing reached
 * through the page's bridge, and the player for a locked clip that stops after its free seconds.
 * main() builds MainActivity and drains the main looper, and the bridge is then found on
 * NativeCall.web. done() destroys NativeCall and the shared BeautyVideoProcessor after each test,
 * so no state carries over.
 */
package com.brabera.app

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MediaTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    @After fun done() { NativeCall.destroy(); BeautyVideoProcessor.get(app).destroy() }

    @Test fun beautyParamsAndFrameThroughChain() {
        val a = main()
        val web = NativeCall.web!!
        assertEquals("1,55,30,50,20,30,0,35,25", bridge(web, "AndroidNativeCall", "getBeautyParams"))
        // Per the asserts around it, the second value 130 reads back as 100 and is saved as
        // "smooth" 100, so it is capped at 100; the third becomes 40 and the rest keep their
        // defaults.
        bridge(web, "AndroidNativeCall", "setBeautyParams", 1, 130, 40)
        assertEquals("1,100,40,50,20,30,0,35,25", bridge(web, "AndroidNativeCall", "getBeautyParams"))
        assertEquals(100, a.getSharedPreferences("beauty_prefs", 0).getInt("smooth", 0))

        val p = BeautyVideoProcessor.get(a)
        val out = LinkedBlockingQueue<VideoFrame>()
        p.setSink { out.add(it) }
        p.onCapturerStarted(true)
        // A 16x8 I420 image: 128 luma bytes at 200 and 32 bytes in each chroma plane at 128, the
        // neutral value, so the input is plain grey.
        val buf = JavaI420Buffer.allocate(16, 8)
        for (i in 0 until 128) buf.dataY.put(i, 200.toByte())
        for (i in 0 until 32) { buf.dataU.put(i, 128.toByte()); buf.dataV.put(i, 128.toByte()) }
        // As WebRTC's buffers: toI420 of an I420 buffer is the same buffer with one more reference.
        val refs = AtomicInteger(1)
        // Passes every pixel call to buf but counts retain and release from 1, the frame's own
        // reference; the test ends only when the count is back to 0.
        val counted = object : VideoFrame.I420Buffer by buf {
            override fun toI420(): VideoFrame.I420Buffer { retain(); return this }
            override fun retain() { refs.incrementAndGet() }
            override fun release() { refs.decrementAndGet() }
        }
        // Rotation 90 on a 16-wide, 8-high buffer is why the output is expected 8 wide and 16
        // high.
        val f = VideoFrame(counted, 90, 1L)
        p.onFrameCaptured(f)
        val got = out.poll(5, TimeUnit.SECONDS)
        assertNotNull(got)
        assertNotSame(f, got)
        // Turned a quarter, and the tone curve (light 30, rosy 20) lifts the grey.
        assertEquals(8, got!!.buffer.width)
        assertEquals(16, got.buffer.height)
        val y = (got.buffer.toI420()!!.dataY.get(0).toInt() and 0xFF)
        assertTrue("y=$y", y > 200)
        f.release()
        waitFor("frame released") { refs.get() == 0 }
    }

    @Test fun lockedVideoStopsAtFreeSeconds() {
        main()
        // The test expects 5 as the free seconds, so play stops at 5000 ms, and 9 as the id in the
        // page callback.
        val r = bridge(NativeCall.web!!, "AndroidNativeCall", "playVideo", "/v/9.mp4", "Nine", 5, 1, 9L)
        assertEquals("1", r)
        val it: Intent = shadowOf(app).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, it.component!!.className)
        val p = Robolectric.buildActivity(VideoPlayerActivity::class.java, it).setup().get()
        val root = p.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        val vv = root.getChildAt(0) as VideoView
        val sv = shadowOf(vv)
        assertEquals("https://www.media-site.example/v/9.mp4", sv.videoPath)
        // The VideoView shadow does not prepare by itself; calling the listener stands for the
        // media being ready.
        sv.onPreparedListener.onPrepared(null)
        assertTrue(vv.isPlaying)
        // 4000 ms is under the limit, so play goes on; each idle(500) gives the main looper half a
        // second of clock.
        vv.seekTo(4000); idle(500)
        assertTrue(vv.isPlaying)
        vv.seekTo(5000); idle(500)
        val tip = root.getChildAt(3) as TextView
        assertEquals(View.VISIBLE, tip.visibility)
        assertEquals("免费试看结束，解锁后可看完整视频", tip.text)
        assertTrue(!vv.isPlaying)
        assertTrue(RecordingWebView.scripts.last().contains("__onVideoFreeEnd(9)"))
        // An error with codes 1 and -1004: the toast shows both, and the player finishes.
        sv.onErrorListener.onError(null, 1, -1004)
        assertEquals("该视频无法播放（1/-1004）", ShadowToast.getTextOfLatestToast())
        assertTrue(p.isFinishing)
    }
}
