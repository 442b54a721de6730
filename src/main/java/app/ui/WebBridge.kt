/*
 * Exposes a MeetingWindow to page JavaScript. config returns the room id, meeting id, creation
 * entry and title as one JSON object. Every other method only starts a coroutine on the host's
 * scope for the matching meeting action and returns at once.
 */
package app.ui

import android.webkit.JavascriptInterface
import kotlinx.coroutines.launch

class WebBridge(private val host: MeetingWindow) {
    @JavascriptInterface
    fun config(): String {
        return host.gson.toJson(
            mapOf(
                "roomId" to host.roomId,
                "meetingId" to host.meetingId,
                "creationEntry" to host.creationEntry,
                "title" to host.title,
            ),
        )
    }

    @JavascriptInterface
    fun ended() {
        host.scope.launch { MeetingStopTask(host).invoke() }
    }

    @JavascriptInterface
    fun close() {
        host.scope.launch { WindowReleaseCoroutine(host).invoke() }
    }

    @JavascriptInterface
    fun joined() {
        host.scope.launch { StartOnceLambda(host).start() }
    }

    @JavascriptInterface
    fun minimize() {
        host.scope.launch { MeetingMinimizeAction(host).invoke(this) }
    }

    @JavascriptInterface
    fun back() {
        host.scope.launch { MeetingLeaveHandler(host).invoke() }
    }

    @JavascriptInterface
    fun request(id: String, operation: String, payload: String) {
        // Request ids must be one to ten digits, so "42" passes while an empty id, "abc" or eleven
        // digits are ignored.
        if (!id.matches(Regex("[0-9]{1,10}"))) return
        host.scope.launch {
            MeetingCallHandler(operation, payload, id, host).invoke(this)
        }
    }
}
