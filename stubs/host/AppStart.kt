// The start: the host's and the page's part, not an app of its own. Android here is Robolectric:
// this points the JVM's proxy and trust settings at the stand-in servers (stubs/start.sh starts
// them first when they are not running), builds MainActivity from the launcher intent (or a deep link given as the
// argument) and plays Android's part in real time, while standard input acts as the page and as
// the phone's user. See the README for the commands.
package com.brabera.stubs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import com.brabera.app.MainActivity
import com.brabera.app.NativeCall
import com.brabera.app.RecordingWebView
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

object AppStart {
    @JvmStatic fun main(args: Array<String>) {
        for ((k, v) in listOf("http.proxyHost" to "127.0.0.1", "http.proxyPort" to "18080", "https.proxyHost" to "127.0.0.1",
                "https.proxyPort" to "18443", "javax.net.ssl.trustStore" to "target/stub-site.p12", "javax.net.ssl.trustStorePassword" to SiteServer.PASSWORD))
            System.setProperty(k, v)
        args.firstOrNull()?.let { System.setProperty("start.link", it) }
        val r = JUnitCore().run(org.junit.runner.Request.method(Session::class.java, "run"))
        r.failures.forEach { println(it.trace) }
        System.exit(if (r.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Session {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, Service>()
    private var peer: Room? = null
    private var js = 0
    private var pages = 0
    /** The permission request waiting for 允许 / 拒绝, and the activity that asked. */
    private var asking: Pair<Activity, Intent>? = null
    private var toasts = 0
    private var dialogs = 0
    private val notes = mutableMapOf<String, String>()
    private var last = System.currentTimeMillis()
    private var movedBack = false

    @Test fun run() {
        for ((i, f) in listOf(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK).withIndex())
            ShadowCamera.addCameraInfo(i, Camera.CameraInfo().apply { facing = f })
        val link = System.getProperty("start.link")
        open(if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java))
        val lines = LinkedBlockingQueue<String>()
        Thread { System.`in`.bufferedReader().forEachLine { lines.add(it) }; lines.add("quit") }.apply { isDaemon = true; start() }
        while (true) {
            step()
            val line = lines.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line.isEmpty()) continue
            if (line == "quit") break
            try { command(line) } catch (e: Throwable) { println("error: ${e.cause ?: e}") }
        }
        peer?.disconnect()
    }

    private fun command(line: String) {
        val w = line.split(Regex("\\s+"))
        when {
            w[0].startsWith("AndroidBridge.") || w[0].startsWith("AndroidNativeCall.") -> println("-> " + callBridge(w[0], w.drop(1)))
            w[0] == "click" -> click(line.removePrefix("click").trim())
            w[0] == "back" -> back()
            w[0] == "link" -> NativeCall.web!!.let { if (!shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, w[1])) it.loadUrl(w[1]) }
            w[0] == "download" -> NativeCall.web!!.let { shadowOf(it).downloadListener.onDownloadStart(w[1], it.settings.userAgentString, "", w[2], -1) }
            w[0] == "wait" -> { val end = System.currentTimeMillis() + w[1].toLong(); while (System.currentTimeMillis() < end) { step(); Thread.sleep(20) } }
            w[0] == "peer" && w[1] == "join" -> runBlocking {
                peer = LiveKit.create(app).also { it.connect(w[2], w[3]); it.localParticipant.setCameraEnabled(true) }
                println("peer joined ${peer!!.name}")
            }
            w[0] == "peer" && w[1] == "leave" -> { peer?.disconnect(); peer = null; println("peer left") }
            w[0] == "shot" -> shot(File(w[1]))
            else -> println("unknown: $line")
        }
    }

    /** Calls a bridge method as the page would; arguments take the method's parameter types. */
    private fun callBridge(name: String, args: List<String>): Any? {
        val (iface, method) = name.split(".")
        val o = shadowOf(NativeCall.web ?: error("no page")).getJavascriptInterface(iface)
        val m = o.javaClass.declaredMethods.first { it.name == method && it.parameterCount == args.size }
        m.isAccessible = true
        val vals = m.parameterTypes.zip(args).map { (t, a) ->
            when {
                a == "null" -> null
                a == "\"\"" -> ""
                t == Int::class.java -> a.toInt()
                t == Long::class.java -> a.toLong()
                t == Boolean::class.java -> a.toBoolean()
                else -> a
            }
        }
        return m.invoke(o, *vals.toTypedArray())
    }

    private fun topDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
    private fun top(): Activity? = activities.lastOrNull()?.get()
    private fun topView(): View? = topDialog()?.window?.decorView ?: top()?.window?.decorView

    private fun click(text: String) {
        if (asking != null && (text == "允许" || text == "拒绝")) return answer(text == "允许").also { println("clicked \"$text\"") }
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text && v.isShown) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val v = topView()?.let { find(it) } ?: return println("nothing shows \"$text\"")
        v.performClick()
        println("clicked \"$text\"")
    }

    private fun back() {
        val d = topDialog()
        val a = top()
        when {
            // Every shown dialog is cancelled here, while Android's back press cancels a dialog
            // only when it is cancelable.
            d != null -> d.cancel()
            // The stand-in page has nothing open to close: it answers the app's question with '0'.
            a is MainActivity -> if (a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
                shadowOf(NativeCall.web!!).lastEvaluatedJavascriptCallback?.onReceiveValue("\"0\"")
            else -> a?.onBackPressed()
        }
    }

    /** Android's permission dialog: asks what is not granted yet, then hands the result to the activity. */
    private fun ask(i: Intent) {
        asking = top()!! to i
        val need = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.filter { app.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // One prompt covers all missing permissions and grants or denies them together, where
        // Android asks group by group and each can be answered on its own.
        if (need.isEmpty()) answer(true) else println("dialog: 权限请求 / ${need.joinToString()} [允许, 拒绝]")
    }

    private fun answer(allow: Boolean) {
        val (a, i) = asking ?: return
        asking = null
        val names = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (allow) shadowOf(app).grantPermissions(*names)
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, names.map { app.checkSelfPermission(it) }.toIntArray()))
    }

    private fun shot(f: File) {
        val v = topView() ?: return println("nothing to draw")
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        f.absoluteFile.parentFile?.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot ${f.path} ${bmp.width}x${bmp.height}")
    }

    private fun open(i: Intent) {
        val cls = Class.forName(i.component!!.className).asSubclass(Activity::class.java)
        // The previous activity is only paused, not stopped as Android stops one hidden by a
        // full-screen activity; when the top one finishes, the one below is just resumed.
        activities.lastOrNull()?.let { if (!it.get().isFinishing) it.pause() }
        val c = Robolectric.buildActivity(cls, i).setup()
        activities.add(c)
        // Opened media plays (the VideoView shadow starts at prepare and is moved on in step()).
        c.get().window.decorView.videoView()?.let { shadowOf(it).onPreparedListener?.onPrepared(null) }
    }

    private fun View.videoView(): VideoView? = this as? VideoView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).videoView() } }

    /** Android's part: time, started activities and services, finished activities, and what the app shows. */
    private fun step() {
        val now = System.currentTimeMillis()
        val dt = now - last
        last = now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(dt))
        for (c in activities) c.get().window.decorView.videoView()?.let { if (it.isPlaying) it.seekTo(it.currentPosition + dt.toInt()) }
        val sa = shadowOf(app)
        generateSequence { sa.nextStartedActivity }.forEach { i ->
            if (i.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return@forEach ask(i)
            println("activity started: $i")
            if (i.component?.packageName == app.packageName) open(i)
        }
        // A step's stops go first: the app stops the last call's service before it starts the next.
        generateSequence { sa.nextStoppedService }.forEach { i ->
            println("service stopped: ${i.component?.shortClassName}")
            services.remove(i.component?.className)?.onDestroy()
        }
        generateSequence { sa.nextStartedService }.forEach { i ->
            println("service started: ${i.component?.shortClassName} ${i.action ?: ""}")
            val cls = i.component!!.className
            val s = services.getOrPut(cls) { Robolectric.buildService(Class.forName(cls).asSubclass(Service::class.java), i).create().get() }
            // Every start passes startId 1, where Android gives each start request a new, rising
            // id.
            s.onStartCommand(i, 0, 1)
        }
        activities.filter { it.get().isFinishing }.forEach { c ->
            println("activity finished: ${c.get().javaClass.simpleName}")
            c.pause().stop().destroy(); activities.remove(c)
            activities.lastOrNull()?.resume()
        }
        (top() as? MainActivity)?.let { if (shadowOf(it).isTaskMovedToBack != movedBack) { movedBack = !movedBack; if (movedBack) println("task moved to back") } }
        val loaded = RecordingWebView.pages
        while (pages < loaded.size) println("page: " + loaded[pages++])
        val scripts = RecordingWebView.scripts
        while (js < scripts.size) println("js: " + scripts[js++])
        val shown = sa.shownToasts
        if (toasts < shown.size) { toasts = shown.size; println("toast: " + ShadowToast.getTextOfLatestToast()) }
        val ds = ShadowDialog.getShownDialogs()
        while (dialogs < ds.size) {
            val d = ds[dialogs++]
            if (d is AlertDialog) println("dialog: ${shadowOf(d).title} / ${shadowOf(d).message} " +
                listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).mapNotNull { d.getButton(it)?.text?.toString() })
        }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val active = nm.activeNotifications.associate { n ->
            "${n.tag ?: ""}:${n.id}" to "${n.notification.extras.getCharSequence("android.title")} — ${n.notification.extras.getCharSequence("android.text")}"
        }
        for ((k, v) in active) if (notes[k] != v) println("notification posted [$k]: $v")
        for (k in notes.keys - active.keys) println("notification cancelled [$k]")
        notes.clear(); notes.putAll(active)
    }
}
