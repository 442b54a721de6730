package app.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.api.ApiUrls
import app.api.HttpClientFactory
import app.chat2.SessionPreferences
import java.net.URI
import okhttp3.Request

class MeetingWebViewClient(
    private val owner: MeetingWindow,
) : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val uri = request.url
        if (uri.scheme == "https" && uri.host == "meeting.local" && uri.path == "/avatar") {
            // The url query parameter is resolved against the API base, so a relative path like
            // /files/a.png becomes a URL on the API host. The require rejects other hosts, ports
            // or schemes, and runCatching turns that or any network failure into an empty
            // response.
            return runCatching {
                val base = URI(ApiUrls.baseUrl)
                val target = base.resolve(uri.getQueryParameter("url").orEmpty())
                require(target.scheme in setOf("http", "https") && target.host == base.host && target.port == base.port)
                val client = HttpClientFactory.create(SessionPreferences(owner.appContext), false)
                val requestBuilder = Request.Builder().url(target.toString())
                // Forwarding Range lets the WebView request partial media. The matching
                // Content-Range and Accept-Ranges headers are copied back below.
                request.requestHeaders["Range"]?.let { range -> requestBuilder.header("Range", range) }
                val response = client.newCall(requestBuilder.build()).execute()
                if (!response.isSuccessful) {
                    response.close()
                    error("media request failed")
                }
                val body = response.body ?: run {
                    response.close()
                    error("empty media")
                }
                val headers = buildMap {
                    listOf("Content-Length", "Content-Range", "Accept-Ranges").forEach { name ->
                        response.header(name)?.let { value -> put(name, value) }
                    }
                }
                // Parameters are dropped from the MIME type, so "image/png; charset=x" becomes
                // "image/png".
                WebResourceResponse(
                    body.contentType()?.toString()?.substringBefore(';') ?: "application/octet-stream",
                    null,
                    response.code,
                    response.message.ifBlank { "OK" },
                    headers,
                    ClosingInputStream(response, body.source().inputStream()),
                )
            }.getOrDefault(WebResourceResponse("text/plain", "UTF-8", null))
        }
        // When pageUri is null, the Int port never equals null, so this branch is skipped.
        if (uri.scheme == owner.pageUri?.scheme &&
            uri.host == owner.pageUri?.host &&
            uri.port == owner.pageUri?.port
        ) return null
        val asset = uri.lastPathSegment.orEmpty()
        if (uri.scheme == "https" && uri.host == "meeting.local" &&
            asset in setOf(
                "meeting-window.html",
                "meeting-window.js",
                "meeting-lobby.js",
                "meeting-native.js",
                "",
                "livekit-client.umd.js",
                "meeting-menu.png",
            )
        ) {
            // The LiveKit bundle is opened from meeting/vendor/ and every other listed name from
            // meeting/.
            return WebResourceResponse(
                when {
                    // The type is picked by suffix; for example, meeting-lobby.js falls through to
                    // application/javascript.
                    asset.endsWith("html") -> "text/html"
                    asset.endsWith("png") -> "image/png"
                    else -> "application/javascript"
                },
                "UTF-8",
                owner.appContext.assets.open((if (asset == "livekit-client.umd.js") "meeting/vendor/" else "meeting/") + asset),
            )
        }
        // A null data stream gives the WebView an empty answer instead of letting it load the URL
        // itself.
        return WebResourceResponse("text/plain", "UTF-8", null)
    }

    /**
     * Returning true cancels every navigation the page attempts.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
}
