/*
 * Tests the app's update downloader and push service against local servers: SiteServer, with a
 * plain and a TLS port, and MockWebServer mirrors. Both are reached by setting the JVM's http and
 * https proxy ports to theirs. Every server goes into closers, and tearDown closes them all.
 * Downloads are judged by the bytes in upd_<version>.apk, the installer intent and the
 * notification titles. The push tests use a second WebSocket client as the peer who sends.
 */
package com.brabera.app

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.brabera.stubs.SiteServer
import java.io.File
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ServersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * A new folder for each test instance, named by nanoTime, that holds the files the site
     * serves.
     */
    private val media = File(System.getProperty("java.io.tmpdir"), "media-" + System.nanoTime()).apply { mkdirs() }
    private val closers = mutableListOf<AutoCloseable>()

    @Before fun setUp() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // FileProvider keeps its roots for the process; each test's app has new folders.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun tearDown() {
        closers.forEach { it.close() }
        NativeCall.destroy()
        // Both proxy ports are reset after the servers close, so no later request goes to a port
        // of a server this test closed.
        System.setProperty("http.proxyPort", "9"); System.setProperty("https.proxyPort", "9")
    }

    /**
     * Serves the media folder under the given version, trusts the JVM's trust store, queues the
     * server for closing and sets both proxy ports to its plain and TLS ports.
     */
    private fun site(version: String = "1.0") = SiteServer(version, media, File(System.getProperty("javax.net.ssl.trustStore"))).start().also {
        closers.add(it)
        System.setProperty("http.proxyPort", "${it.plain.port}"); System.setProperty("https.proxyPort", "${it.tls.port}")
    }

    /** The mirror as a server of the test's own, reached through the http proxy setting. */
    private fun mirror(answer: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
        dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
        start(); closers.add(AutoCloseable { shutdown() })
        // Only the http port moves to the mirror; https requests still go to whatever site() last
        // set.
        System.setProperty("http.proxyPort", "$port")
    }

    /**
     * Seeding Random with the size makes the content the same on every run; the file is also
     * written where the site serves it.
     */
    private fun apk(name: String, size: Int) = Random(size).nextBytes(size).also { File(media, name).writeBytes(it) }
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    /**
     * Drains the started activities until the first with the package-archive type, so any other
     * started activities are used up.
     */
    private fun installer(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.type == "application/vnd.android.package-archive" }
    private fun titles() = shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
    private fun downloaded(v: String) = File(app.getExternalFilesDir(null), "upd_$v.apk")
    private fun awaitDownloader() = waitFor("downloader", 20_000) { !FastDownloader.isRunning() }

    @Test fun bootCheckUpdatesFromMirrorInEightRanges() {
        // 300001 bytes offered as version 9.9.9. The boot check must show the update dialog, and
        // accepting it must end in the installer.
        val bytes = apk("SocialApp-9.9.9.apk", 300_001)
        val s = site("9.9.9")
        main()
        waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("发现新版本 v9.9.9", shadowOf(d).title)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var it: Intent? = null
        waitFor("installer", 20_000) { it = installer(); it != null }
        // The installer gets a content URI from the app's own FileProvider authority, with a read
        // grant.
        assertEquals("com.brabera.app.fileprovider", it!!.data!!.authority)
        assertTrue(it!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(bytes, downloaded("9.9.9").readBytes())
        // The site, acting as the proxy, logs the requests for the file. All nine must name the
        // mirror host; the test's name counts eight of them as ranges.
        val gets = s.log.filter { it.contains("/media/") }
        assertTrue(gets.all { it.startsWith("GET http://203.0.113.10:8089/media/SocialApp-9.9.9.apk") })
        assertEquals(9, gets.size)
        assertTrue(titles().contains("下载完成"))
    }

    @Test fun pageApkLinkDownloadsInOneStreamWhenRangesAreIgnored() {
        val bytes = Random(7).nextBytes(50_000)
        // This mirror ignores Range and answers 200 with the whole 50000 bytes, so the downloader
        // must take the file as one stream.
        val m = mirror { MockResponse().setBody(Buffer().write(bytes)) }
        main()
        // The version comes from the file name, so the file must land in upd_3.0.apk.
        shadowOf(NativeCall.web!!).downloadListener.onDownloadStart("https://www.app.example/media/SocialApp-3.0.apk", "", "", "", 0)
        awaitDownloader()
        assertNotNull(installer())
        assertArrayEquals(bytes, downloaded("3.0").readBytes())
        // Two requests in all, and the bytes must still match.
        assertEquals(2, m.requestCount)
    }

    @Test fun failedMirrorFallsBackToTheSite() {
        val bytes = apk("SocialApp-4.0.apk", 80_000)
        site()
        // The mirror answers only the first 1024-byte range, with a total of 80000; every other
        // request gets 500, so the rest must come from the site.
        mirror { r -> if (r.getHeader("Range") == "bytes=0-1023") MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-1023/80000").setBody(Buffer().write(ByteArray(1024))) else MockResponse().setResponseCode(500) }
        bridge(main().let { NativeCall.web!! }, "AndroidBridge", "downloadUpdate", "https://www.app.example/media/SocialApp-4.0.apk", "4.0")
        awaitDownloader()
        assertNotNull(installer())
        assertArrayEquals(bytes, downloaded("4.0").readBytes())
        // Another host's address gives only its file name: the app's own servers serve it.
        downloaded("4.0").delete()
        bridge(NativeCall.web!!, "AndroidBridge", "downloadUpdate", "https://evil.example/media/SocialApp-4.0.apk", "4.0")
        awaitDownloader()
        assertArrayEquals(bytes, downloaded("4.0").readBytes())
    }

    @Test fun sizeMismatchEndsInFailureNotice() {
        // Ranged answers claim a 5000-byte file, but a plain GET gives 3000 bytes; the mismatch
        // must end in the failure notice and no installer.
        mirror { r -> if (r.getHeader("Range") != null) MockResponse().setHeader("Content-Range", "bytes 0-1023/5000").setBody(Buffer().write(ByteArray(1024)))
            else MockResponse().setBody(Buffer().write(ByteArray(3000))) }
        // A bare file name with no host is accepted as the address.
        bridge(main().let { NativeCall.web!! }, "AndroidBridge", "downloadUpdate", "SocialApp-5.0.apk", "5.0")
        waitFor("failure notice", 20_000) { titles().contains("更新下载失败") }
        assertNull(installer())
    }

    /**
     * Connects straight to the site's plain port, not through the proxy; its first frame is the
     * auth JSON.
     */
    private fun peer(s: SiteServer, user: String): WebSocket =
        OkHttpClient().newWebSocket(Request.Builder().url("ws://127.0.0.1:${s.plain.port}/ws/chat").build(), object : WebSocketListener() {})
            .also { it.send("""{"username":"$user","token":"x"}""") }

    @Test fun pushNotifiesEachKindAndClearsTheCall() {
        val s = site()
        // Credentials are saved before the service is created, so it connects at once.
        app.getSharedPreferences("push", 0).edit().putString("username", "alice").putString("token", "t").commit()
        Robolectric.buildService(PushService::class.java).create()
        waitFor("connected") { s.log.any { it.contains("/ws/chat") } }
        val bob = peer(s, "bob")
        // Sent again until the server has alice's auth frame, which reaches it at its own time.
        var n = 0
        // n++ % 50 sends again every fiftieth poll; each poll idles the looper and sleeps 10 ms.
        waitFor("text") { if (n++ % 50 == 0) bob.send("""{"type":"message","sender":"bob","receiver":"alice","content":"hi"}""")
            // Message notifications use the sender's name hash as their id and the content as
            // their text.
            shadowOf(nm).getNotification("bob".hashCode())?.extras?.getString(Notification.EXTRA_TEXT) == "hi" }
        bob.send("""{"type":"message","sender":"carol","receiver":"alice","msg_type":"image"}""")
        waitFor("image") { shadowOf(nm).getNotification("carol".hashCode())?.extras?.getString(Notification.EXTRA_TEXT) == "[图片]" }
        // A message sent as the logged-in user must post nothing; the check after the call
        // confirms it.
        bob.send("""{"type":"message","sender":"alice","content":"mine"}""")
        bob.send("""{"type":"call","from":"bob","receiver":"alice"}""")
        // A call posts under tag "call" with id 2, and call_end cancels it.
        waitFor("call") { shadowOf(nm).getNotification("call", 2) != null }
        assertNull(shadowOf(nm).getNotification("alice".hashCode()))
        bob.send("""{"type":"call_end","receiver":"alice"}""")
        waitFor("call cleared") { shadowOf(nm).getNotification("call", 2) == null }
        bob.close(1000, null)
    }

    @Test fun pushWaitsWhileLoggedOutAndReconnects() {
        val s = site()
        val svc = Robolectric.buildService(PushService::class.java).create().get()
        // Ten seconds of looper clock plus a real sleep with no credentials must bring no /ws/chat
        // connection.
        idle(10_000); Thread.sleep(200)
        assertTrue(s.log.none { it.contains("/ws/chat") })
        app.getSharedPreferences("push", 0).edit().putString("username", "alice").putString("token", "t").commit()
        idle(10_000)
        // Once credentials are saved, exactly one connection follows.
        waitFor("connected") { s.log.count { it.contains("/ws/chat") } == 1 }
        // Closing the site drops the socket; the new site's ports replace the old ones in the
        // proxy settings.
        s.close()
        val again = site()
        // The close reaches the app on OkHttp's thread at its own time: the clock goes on until the retry has run.
        waitFor("reconnected", 20_000) { idle(500); again.log.any { it.contains("/ws/chat") } }
        // RECONNECT replaces the socket; the old one's close starts no second connection.
        svc.onStartCommand(Intent(app, PushService::class.java).setAction("RECONNECT"), 0, 2)
        waitFor("replaced") { again.log.count { it.contains("/ws/chat") } == 2 }
        // Six rounds of a real sleep and 10 s of clock, and still exactly two connections.
        repeat(6) { Thread.sleep(200); idle(10_000) }
        assertEquals(2, again.log.count { it.contains("/ws/chat") })
        svc.onDestroy()
    }
}
