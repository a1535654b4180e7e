package com.brabera.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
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
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun reset() { RecordingWebView.scripts.clear() }
    @After fun done() { NativeCall.destroy() }

    private fun start(i: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, i).setup().get().also { idle() }
    private fun web(a: MainActivity) = NativeCall.web!!
    private fun call(a: MainActivity, method: String, vararg args: Any?) = bridge(web(a), "AndroidBridge", method, *args)

    @Test fun startReportsLastCrashAndLoadsSite() {
        File(app.filesDir, "crash.txt").writeText("java.lang.IllegalStateException: boom")
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        val a = start()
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

    @Test fun deepLinksLoadOwnPageOrSaveInvite() {
        val c = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/pay/ok.html?o=7"))).setup()
        idle(800)
        val sw = shadowOf(web(c.get()))
        assertTrue(sw.lastLoadedUrl, sw.lastLoadedUrl.startsWith("https://www.app.example/pay/ok.html?o=7&v="))
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/?invite=%20u42%20")))
        assertTrue(sw.lastLoadedUrl, sw.lastLoadedUrl.startsWith("https://www.app.example/?invite=u42&v="))
        assertEquals("u42", call(c.get(), "getInviteUid"))
        call(c.get(), "clearInviteUid")
        assertEquals("", call(c.get(), "getInviteUid"))
    }

    @Test fun accountBridgeKeepsCredentialsAndRestartsPush() {
        val a = start()
        idle(800)
        while (shadowOf(app).nextStartedService != null) {}
        call(a, "saveToken", "alice", "t1")
        assertEquals("alice", app.getSharedPreferences("push", 0).getString("username", ""))
        assertEquals("RECONNECT", shadowOf(app).nextStartedService.action)
        call(a, "saveToken", null, "t2")
        assertEquals("t1", app.getSharedPreferences("push", 0).getString("token", ""))
        call(a, "saveCred", "bob", null)
        assertEquals("bob", call(a, "getCredUser"))
        assertEquals("", call(a, "getCredPass"))
        call(a, "saveCred", "bob", "pw")
        assertEquals("pw", call(a, "getCredPass"))
        web(a).loadUrl("https://evil.example/www.app.example")
        assertEquals("", call(a, "getCredUser"))
        assertEquals("", call(a, "getCredPass"))
        web(a).loadUrl("https://www.app.example/me.html")
        call(a, "clearCred")
        assertEquals("", call(a, "getCredUser"))
    }

    @Test fun permissionsBridgeAndDenialToast() {
        val a = start()
        assertEquals(false, call(a, "hasAudioPermission"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, call(a, "hasAudioPermission"))
        call(a, "requestAudioPermission"); idle()
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        call(a, "openAppSettings"); idle()
        val it = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
        assertEquals("package:com.brabera.app", it.dataString)
        a.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请允许摄像头和麦克风权限"))
        val asked = mutableListOf<String>()
        for (origin in listOf("https://www.app.example/", "https://evil.example/")) shadowOf(web(a)).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { asked.add("grant $origin") }
            override fun deny() { asked.add("deny $origin") }
        })
        idle()
        assertEquals(listOf("grant https://www.app.example/", "deny https://evil.example/"), asked)
    }

    @Test fun fullScreenAndBackKey() {
        val a = start()
        call(a, "setFullScreen", true); idle()
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        call(a, "setFullScreen", false); idle()
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0)
        val sw = shadowOf(web(a))
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(sw.lastEvaluatedJavascript.contains("__appBackPressed"))
        sw.lastEvaluatedJavascriptCallback.onReceiveValue("\"1\""); idle()
        assertFalse(shadowOf(a).isTaskMovedToBack)
        sw.lastEvaluatedJavascriptCallback.onReceiveValue("\"0\""); idle()
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test fun payLinksDownloadsAndFileChooser() {
        val a = start()
        val w = web(a)
        val sw = shadowOf(w)
        assertTrue(sw.webViewClient.shouldOverrideUrlLoading(w, "alipays://platformapi/startapp?x=1"))
        assertEquals("alipays://platformapi/startapp?x=1", shadowOf(app).nextStartedActivity.dataString)
        assertFalse(sw.webViewClient.shouldOverrideUrlLoading(w, "https://www.app.example/next.html"))
        sw.downloadListener.onDownloadStart("https://www.app.example/files/a.pdf", "ua", "", "application/pdf", 10)
        assertEquals("https://www.app.example/files/a.pdf", shadowOf(app).nextStartedActivity.dataString)
        var got: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        assertTrue(sw.webChromeClient.onShowFileChooser(w, { got = it }, params))
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals("content://media/1", got!!.single().toString())
    }

    @Test fun reportsReachPageAndTrace() {
        val a = start()
        NativeCall.report("probe", "x=1"); idle()
        assertTrue(RecordingWebView.events().last().contains("\"stage\":\"probe\""))
        val trace = File(a.filesDir, "trace.txt").readLines()
        assertTrue(trace.any { it.matches(Regex("\\d+ oncreate start sdk=35")) })
        assertTrue(trace.any { it.endsWith("report probe x=1") })
    }
}
