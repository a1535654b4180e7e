package com.brabera.app

import android.content.Intent
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun reset() { RecordingWebView.scripts.clear() }

    private fun web(a: MainActivity) = NativeCall.web!!

    @Test fun startReportsLastCrashAndLoadsSite() {
        File(app.filesDir, "crash.txt").writeText("java.lang.IllegalStateException: boom")
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val ev = RecordingWebView.events()
        assertTrue(ev.toString(), ev.any { it.contains("\"t\":\"crash\"") && it.contains("crash_file") && it.contains("boom") })
        assertTrue(ev.any { it.contains("\"t\":\"boot\"") })
        assertFalse(File(app.filesDir, "crash.txt").exists())
        val sw = shadowOf(web(a))
        assertEquals("about:blank", sw.lastLoadedUrl)
        idle(800)
        assertTrue(sw.lastLoadedUrl, sw.lastLoadedUrl.startsWith("https://www.app.example/?v="))
        assertEquals(PushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.CAMERA))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("later"))
        assertTrue(File(app.filesDir, "crash.txt").readText().contains("later"))
    }
}
