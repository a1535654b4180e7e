package com.brabera.app

import android.content.Intent
import android.hardware.Camera
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.brabera.stubs.SiteServer
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CallTest {
    private val url = "ws://203.0.113.10:7880"
    private val app get() = RuntimeEnvironment.getApplication()
    private var peer: Room? = null
    private lateinit var main: MainActivity

    @Before fun setUp() {
        RecordingWebView.scripts.clear()
        for ((i, facing) in listOf(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK).withIndex())
            ShadowCamera.addCameraInfo(i, Camera.CameraInfo().apply { this.facing = facing })
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    @After fun tearDown() {
        peer?.disconnect()
        NativeCall.destroy(); idle()
        System.setProperty("https.proxyPort", "9")
    }

    private fun page(method: String, vararg args: Any?) = bridge(NativeCall.web!!, "AndroidNativeCall", method, *args)
    private fun events() = RecordingWebView.events()
    private fun sawEvent(part: String) = events().any { it.contains(part) }

    private fun peerJoins(room: String, camera: Boolean = true) = runBlocking {
        LiveKit.create(app, RoomOptions()).also {
            peer = it
            it.connect(url, token("bob", room))
            if (camera) it.localParticipant.setCameraEnabled(true)
        }
    }

    @Test fun pageCall() {
        page("start", "r1", token("alice", "r1"), url)
        waitFor("connected") { sawEvent("\"t\":\"connected\"") && sawEvent("\"t\":\"state\"") }
        assertEquals(true, page("isCalling"))
        val root = NativeCall.web!!.parent as ViewGroup
        assertTrue(root.getChildAt(0) is TextureViewRenderer && root.getChildAt(1) is TextureViewRenderer)
        page("setRect", 0, 100, 1080, 360, 640, 10, 20, 110, 170, 0); idle()
        val lp = NativeCall.localView!!.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(300, 450, 30, 160), listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin))
        assertEquals(View.VISIBLE, NativeCall.localView!!.visibility)

        peerJoins("r1")
        waitFor("remote frames") { NativeCall.rFrames.get() > 3 && (NativeCall.remoteView as TextureViewRenderer).framesRendered.get() > 0 }
        assertTrue(NativeCall.lFrames.get() > 0)

        page("setMic", false)
        waitFor("mic off") { sawEvent("\"camOn\":true,\"micOn\":false") }
        page("setCam", false)
        waitFor("cam off") { sawEvent("\"camOn\":false,\"micOn\":false") }
        page("flip")
        waitFor("flipped") { NativeCall.localTrack()?.options?.position == CameraPosition.BACK }

        page("stop")
        waitFor("stopped") { sawEvent("\"t\":\"stopped\"") }
        assertEquals(false, page("isCalling"))
        assertEquals(View.INVISIBLE, NativeCall.localView!!.visibility)
    }

    @Test fun badTokenOrUrlFailsToConnect() {
        for ((tok, u) in listOf("" to url, "a.b" to url, token("alice", "r2") to "https://203.0.113.10:7880")) {
            RecordingWebView.scripts.clear()
            page("start", "r2", tok, u)
            waitFor("failed") { sawEvent("\"reason\":\"CONNECT_FAILED\"") }
            assertTrue(events().toString(), sawEvent("\"t\":\"error\""))
            assertEquals(false, page("isCalling"))
        }
    }

    @Test fun peerLeavingEndsTheCall() {
        peerJoins("r3")
        page("start", "r3", token("alice", "r3"), url)
        waitFor("remote frames") { NativeCall.rFrames.get() > 0 }
        peer!!.disconnect()
        waitFor("peer gone") { sawEvent("\"t\":\"disconnected\",\"byUs\":false,\"reason\":\"PEER_LEFT\"") }
        waitFor("torn down") { !NativeCall.isCallActive() && NativeCall.room == null }
    }

    @Test fun nativeCallScreen() {
        page("openCallEx", "r4", token("alice", "r4"), url, "Bob", ""); idle()
        val it: Intent = shadowOf(app).nextStartedActivity
        assertEquals(CallScreenActivity::class.java.name, it.component!!.className)
        val c = Robolectric.buildActivity(CallScreenActivity::class.java, it).setup()
        val screen = c.get()
        waitFor("connected") { NativeCall.connected }
        assertTrue(NativeCall.nativeUi)
        peerJoins("r4")
        val remote = (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as TextureViewRenderer
        waitFor("remote video on screen") { remote.framesRendered.get() > 0 }
        idle(1000)
        assertTrue(System.currentTimeMillis() - (page("uiAlive") as Long) < 5000)
        assertEquals(CallKeepService::class.java.name, generateSequence { shadowOf(app).nextStartedService }.last().component!!.className)
        val texts = mutableListOf<TextView>()
        fun walk(v: View) { if (v is TextView) texts.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(screen.window.decorView)
        assertTrue(texts.any { it.text == "Bob" })
        texts.first { it.text == "静音" }.performClick()
        waitFor("muted") { !NativeCall.micOn }
        // The keep-alive notice opens the screen of the running call.
        Robolectric.buildService(CallKeepService::class.java).create().startCommand(0, 1)
        val pi = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(2001).contentIntent
        val again = Robolectric.buildActivity(CallScreenActivity::class.java, shadowOf(pi).savedIntent).setup().get()
        assertFalse(again.isFinishing)
        assertTrue(NativeCall.remoteView !== remote && NativeCall.activity === again)
        texts.first { it.text == "挂断" }.performClick()
        waitFor("hung up") { sawEvent("\"t\":\"stopped\"") }
        assertTrue(screen.isFinishing)
    }

    @Test fun qualityFallbackLadderHuaweiAndStats() {
        ShadowBuild.setManufacturer("HUAWEI")
        app.getSharedPreferences("native", 0).edit().clear().commit()
        peerJoins("r5", camera = false)
        runBlocking { peer!!.localParticipant.setCameraEnabled(true); peer!!.localParticipant.setCameraEnabled(false) }
        page("start", "r5", token("alice", "r5"), url)
        waitFor("connected") { NativeCall.connected }
        assertTrue(NativeCall.cam1)
        assertTrue(sawEvent("\"stage\":\"cam1\""))
        waitFor("beauty") { sawEvent("\"stage\":\"beauty_init\"") }
        idle(6000)
        assertTrue(sawEvent("\"stage\":\"gl_fallback\""))
        assertFalse(NativeCall.glAllowed)
        assertTrue(NativeCall.bmpR != null && NativeCall.bmpL != null)
        assertTrue(sawEvent("\"stage\":\"stat\""))
        idle(6000)
        assertEquals(1, NativeCall.ladderLevel)
        assertTrue(sawEvent("lvl=1 360x640@15"))
    }

    @Test fun billingTicksEachMinute() {
        // Three minutes of coins: the first tick leaves two (ok), the second leaves one (warn).
        val site = SiteServer("1.0", app.filesDir, java.io.File(System.getProperty("javax.net.ssl.trustStore"))).start()
        site.credit("alice", 3 * site.price)
        System.setProperty("https.proxyPort", "${site.tls.port}")
        main.getSharedPreferences("push", 0).edit().putString("username", "alice").putString("token", "t").commit()
        page("start", "r6", token("alice", "r6"), url)
        waitFor("connected") { NativeCall.connected }
        val first = generateSequence { site.tls.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS) }.first { it.method == "POST" }
        assertEquals("/api/call/bill", first.path)
        assertEquals("room=r6&username=alice&token=t", first.body.clone().readUtf8())
        assertFalse(sawEvent("bill_"))
        idle(60_000)
        waitFor("warned") { sawEvent("\"t\":\"bill_warn\"") }
        site.close()
    }
}
