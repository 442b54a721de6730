package app.ui

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MeetingReplySender(
    private val service: MeetingWindow,
    private val requestId: String,
    private val uri: Uri
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures are caught so the page always gets a reply: either a result or an error
        // message, with the other one null.
        val result = runCatching {
            withContext(Dispatchers.IO) { MediaUploadTask(service, uri).run() }
        }
        // Nothing is sent once the window has been released.
        if (!service.released) {
            service.webView.evaluateJavascript(
                buildString {
                    append("window.meetingReply(")
                    // requestId is inserted without quotes, so it must already be a valid
                    // JavaScript expression.
                    append(requestId)
                    append(",")
                    append(service.gson.toJson(result.getOrNull()))
                    append(",")
                    append(service.gson.toJson(result.exceptionOrNull()?.message))
                    append(")")
                },
                null
            )
        }
    }
}
