package app.api

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.net.URL

/** The server stand-in at the base URL's port, started here (tests set some of its settings as system properties). */
object ServerRule {
    private var started: StubServer? = null

    fun ensure() {
        val uri = URI(ApiUrls.baseUrl)
        // A test class with its own Robolectric settings runs in another sandbox, with its own copy of this object:
        // the JVM's system properties tell it that this run's server is up.
        if (started != null || System.getProperty(RUNNING) == ApiUrls.baseUrl) return
        check(runCatching { Socket(uri.host, uri.port).close() }.isFailure) {
            "something already answers at ${ApiUrls.baseUrl}: stop it first (a server the start command left: pkill -f stubserver.StubServer)"
        }
        started = StubServer.start(uri.port)
        System.setProperty(RUNNING, ApiUrls.baseUrl)
    }

    private const val RUNNING = "stubserver.running"

    /** A user name no earlier run has taken. */
    fun newUsername(prefix: String = "u"): String = prefix + System.nanoTime().toString().takeLast(9)

    /** Another person, registered through the server's own endpoints (the app's session is not touched). */
    class Peer(val name: String) {
        val token: String = call("POST", "api/auth/register", null,
            """{"username":"$name","password":"password1","inviteCode":"8888"}""").asJsonObject["token"].asString
        val code: String = call("PUT", "api/auth/me", token, """{"displayName":"$name"}""").asJsonObject["userCode"].asString

        fun call(method: String, path: String, body: String? = null): JsonElement = call(method, path, token, body)
    }

    /** The text of a page the server serves. */
    fun page(url: String): String = URL(url).readText()

    fun call(method: String, path: String, token: String?, body: String? = null): JsonElement {
        val c = URL(ApiUrls.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes().decodeToString() }
        check(c.responseCode < 400) { "$method $path: ${c.responseCode} $text" }
        return JsonParser.parseString(text)
    }
}
