/*
 * Uploads the URI with MediaUploadTask on the IO dispatcher. Then, unless the window was released
 * in the meantime, it calls window.meetingReply in the WebView with the request id, the result as
 * JSON and the error message as JSON.
 */
package app.ui

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MeetingReplySender(
    private val window: MeetingWindow,
    private val requestId: String,
    private val uri: Uri
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching turns any failure into a message, so exactly one of the two arguments is
        // non-null and Gson writes the other as null.
        val result = runCatching {
            withContext(Dispatchers.IO) { MediaUploadTask(window, uri).run() }
        }
        if (!window.released) {
            window.webView.evaluateJavascript(
                buildString {
                    append("window.meetingReply(")
                    append(requestId)
                    append(",")
                    append(window.gson.toJson(result.getOrNull()))
                    append(",")
                    append(window.gson.toJson(result.exceptionOrNull()?.message))
                    append(")")
                },
                null
            )
        }
    }
}
