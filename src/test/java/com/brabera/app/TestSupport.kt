package com.brabera.app

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import android.os.Looper
import java.time.Duration

/** Keeps every script the app runs in a WebView, and every URL it loads, in order, as the page would receive them. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        pages.add(url)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
        val pages = CopyOnWriteArrayList<String>()
        /** The page events pushed by NativeCall, as JSON text. */
        fun events(): List<String> = scripts.filter { it.contains("__nativeCallEvent") }
    }
}

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Calls a bridge method as the page's JavaScript would. */
fun bridge(web: WebView, name: String, method: String, vararg args: Any?): Any? {
    val o = shadowOf(web).getJavascriptInterface(name)
    val m = o.javaClass.declaredMethods.first { it.name == method && it.parameterCount == args.size }
    m.isAccessible = true
    return m.invoke(o, *args)
}

/** Runs the main looper until [cond] holds, while other threads (media, network) go on. */
fun waitFor(what: String = "", ms: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out: $what " + RecordingWebView.events().takeLast(12) }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
    }
}

/** A JWT such as the call server hands out: identity and room in the payload. */
fun token(user: String, room: String): String = listOf("""{"alg":"HS256"}""", """{"sub":"$user","video":{"room":"$room"}}""", "sig")
    .joinToString(".") { java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
