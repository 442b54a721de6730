package app.api

import stubserver.StubServer
import java.net.Socket
import java.net.URI

/** The server stand-in at the base URL's port: the one already running there, else one started here. */
object ServerRule {
    private var started: StubServer? = null

    fun ensure() {
        val uri = URI(UploadUrls.baseUrl)
        val answers = runCatching { Socket(uri.host, uri.port).close() }.isSuccess
        if (!answers && started == null) started = StubServer.start(uri.port)
    }

    /** A user name no earlier run has taken. */
    fun newUsername(prefix: String = "u"): String = prefix + System.nanoTime().toString().takeLast(9)
}
