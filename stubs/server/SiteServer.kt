// Stand-in for the app's servers, which cannot be had here: the site https://www.app.example
// (/api/version, /media/<file>, the call billing URL), the mirror http://203.0.113.10:8089/media/
// and the push socket ws://203.0.113.10:8200/ws/chat. It listens on loopback only; the app's JVM
// reaches it through its proxy settings (http.proxyHost/Port for http and ws, https.proxyHost/Port
// for the site, whose TLS it ends with its own www.app.example certificate, kept in a PKCS12 store
// that the app's JVM uses as its trust store). Built on OkHttp's MockWebServer.
package com.brabera.stubs

import java.io.File
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

class SiteServer(private val version: String, private val media: File, private val store: File) : AutoCloseable {
    /** Coins each minute of a call costs. */
    val price = 10
    private val coins = ConcurrentHashMap<String, Int>()
    private val sockets = ConcurrentHashMap<WebSocket, String>()
    /** Request lines served, for whoever runs the server to watch. */
    val log = java.util.concurrent.CopyOnWriteArrayList<String>()
    val plain = MockWebServer()
    val tls = MockWebServer()

    fun start(plainPort: Int = 0, tlsPort: Int = 0): SiteServer {
        val tunnel = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        plain.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = serve(request) }
        tls.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.method == "CONNECT") tunnel else serve(request)
            override fun peek() = tunnel
        }
        tls.useHttps(sslContext().socketFactory, true)
        plain.start(plainPort); tls.start(tlsPort)
        return this
    }

    /** Loads the site's key from the store, or makes one for www.app.example and writes the store. */
    private fun sslContext(): SSLContext {
        val pw = PASSWORD.toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        if (store.exists()) store.inputStream().use { ks.load(it, pw) } else {
            val held = HeldCertificate.Builder().commonName("www.app.example").addSubjectAlternativeName("www.app.example").duration(3650, java.util.concurrent.TimeUnit.DAYS).build()
            ks.load(null, pw)
            ks.setKeyEntry("site", held.keyPair.private, pw, arrayOf(held.certificate))
            store.absoluteFile.parentFile.mkdirs()
            store.outputStream().use { ks.store(it, pw) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** Adds coins to a user's ledger; every user starts with none, so calls go unpaid. */
    fun credit(user: String, amount: Int) { coins.merge(user, amount, Int::plus) }

    private fun serve(r: RecordedRequest): MockResponse {
        log.add(r.requestLine)
        // Through a proxy the request line holds the whole URL.
        val target = r.requestLine.split(" ").getOrElse(1) { "/" }
        val path = if (target.startsWith("/")) target.substringBefore('?') else URI(target).rawPath
        return when {
            path == "/api/version" -> json(JSONObject().put("version", version))
            path.startsWith("/media/") -> file(File(media, path.removePrefix("/media/")), r.getHeader("Range"))
            path == "/api/call/bill" && r.method == "POST" -> json(bill(r.body.clone().readUtf8()))
            path == "/ws/chat" -> MockResponse().withWebSocketUpgrade(chat)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(j: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(j.toString())

    private fun file(f: File, range: String?): MockResponse {
        if (!f.isFile || f.parentFile.canonicalFile != media.canonicalFile) return MockResponse().setResponseCode(404)
        val len = f.length()
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
        if (m == null) return MockResponse().setHeader("Accept-Ranges", "bytes").setBody(Buffer().write(f.readBytes()))
        val from = m.groupValues[1].toLong()
        val to = (m.groupValues[2].toLongOrNull() ?: (len - 1)).coerceAtMost(len - 1)
        if (from > to) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */$len")
        val part = f.inputStream().use { it.skip(from); it.readNBytes((to - from + 1).toInt()) }
        return MockResponse().setResponseCode(206).setHeader("Accept-Ranges", "bytes")
            .setHeader("Content-Range", "bytes $from-$to/$len").setBody(Buffer().write(part))
    }

    /** One minute of a call: unpaid ends it, a balance under two minutes warns. */
    private fun bill(form: String): JSONObject {
        val user = form.split("&").map { it.split("=", limit = 2) }.firstOrNull { it[0] == "username" }?.getOrNull(1)
            ?.let { java.net.URLDecoder.decode(it, "UTF-8") }.orEmpty()
        var left = -1
        coins.computeIfPresent(user) { _, c -> if (c >= price) (c - price).also { left = it } else c }
        return when {
            left < 0 -> JSONObject().put("ok", false).put("msg", "余额不足，通话已结束")
            left < 2 * price -> JSONObject().put("ok", true).put("warn", true).put("grace", 5).put("msg", "金币不足，5秒后自动挂断")
            else -> JSONObject().put("ok", true).put("balance", left)
        }
    }

    /** The push socket: the first frame names the user; each later frame goes to its receiver, or to every other client. */
    private val chat = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val j = try { JSONObject(text) } catch (e: Exception) { return }
            if (!sockets.containsKey(webSocket)) { sockets[webSocket] = j.optString("username"); return }
            val to = j.optString("receiver")
            for ((s, user) in sockets) if (s !== webSocket && (to.isEmpty() || to == user)) s.send(text)
        }
        // A client's close is answered with a close, as a WebSocket server does.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
    }

    override fun close() {
        for (s in sockets.keys) s.close(1001, "going away")
        for (m in listOf(plain, tls)) try { m.shutdown() } catch (_: java.io.IOException) {}
    }

    companion object {
        const val PASSWORD = "changeit"

        /** Runs the server: --version V --media DIR --store FILE --http PORT --https PORT. */
        @JvmStatic fun main(args: Array<String>) {
            val o = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
            val s = SiteServer(o["version"] ?: "1.0", File(o["media"] ?: "media"), File(o["store"] ?: "target/site.p12"))
                .start(o["http"]?.toInt() ?: 18080, o["https"]?.toInt() ?: 18443)
            println("stand-in servers: http proxy 127.0.0.1:${s.plain.port}, https proxy 127.0.0.1:${s.tls.port}, trust store ${o["store"] ?: "target/site.p12"}")
            Thread.currentThread().join()
        }
    }
}
