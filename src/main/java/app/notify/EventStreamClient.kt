package app.notify

import android.os.Handler
import android.os.Looper
import app.api.HttpClientFactory
import app.api.ApiUrls
import app.chat2.SessionPreferences
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.sse.EventSource
import okhttp3.sse.EventSources

class EventStreamClient(
    private val tokenManager: SessionPreferences,
    val onEvent: (eventName: String, data: String) -> Unit,
    val onConnected: () -> Unit = {},
    val onUnauthorized: () -> Unit = {},
    val onClosed: () -> Unit = {}
) {
    private val client: OkHttpClient = HttpClientFactory.create(tokenManager, streamingSafe = true)
    val handler = Handler(Looper.getMainLooper())

    var closed = false
    var activeStream: EventSource? = null
    var retryCount = 0
    var generation = 0L

    /** The same flag as [closed], under the name the foreground starter uses. */
    var stopped: Boolean
        get() = closed
        set(value) { closed = value }

    /** The current stream as a handle: cancel() ends it, if one is open. */
    val connection = Connection()

    inner class Connection {
        fun cancel() {
            activeStream?.cancel()
            activeStream = null
        }
    }

    @Synchronized
    fun connect() {
        if (closed) return
        // Without a token no connection is attempted.
        val token = tokenManager.token ?: return

        // The generation is bumped before cancelling, so callbacks from the old stream fail
        // runIfCurrent.
        val currentGen = ++generation
        activeStream?.cancel()

        val base = ApiUrls.baseUrl.let { if (it.endsWith("/")) it else "$it/" }
        val request = Request.Builder()
            .url(base + "api/events/stream")
            .header("Authorization", "Bearer $token")
            .header("Accept", "text/event-stream")
            .build()

        activeStream = EventSources.createFactory(client).newEventSource(request, StreamCallback(this, currentGen, token))
    }

    /**
     * Runs the action only while the client is open and the given generation
     * and token are still the current ones.
     */
    fun runIfCurrent(gen: Long, token: String, action: () -> Unit) {
        synchronized(this) {
            // A token change since connect also makes a callback stale.
            if (closed || generation != gen || tokenManager.token != token) {
                return
            }
            action()
        }
    }

    fun scheduleReconnect() {
        synchronized(this) {
            if (closed) return
            // Clearing pending callbacks keeps at most one reconnect queued.
            handler.removeCallbacksAndMessages(null)
            // The delay is 500 ms × 2^min(retry, 6), capped at 30 s: retry 0 gives 500, retry 3
            // gives 4000, and retry 6 or more gives 32000, capped to 30000. The jitter adds 0 to
            // 511 ms.
            val delay = (500L * (1L shl retryCount.coerceAtMost(6))).coerceAtMost(30_000L)
            retryCount++
            val jitter = System.nanoTime() and 0x1FFL
            handler.postDelayed(ReconnectTask(generation, this), delay + jitter)
        }
    }

    /**
     * Ends the stream for good: stale callbacks and a queued reconnect are dropped, then
     * [onClosed] runs.
     */
    fun close() {
        synchronized(this) {
            closed = true
            generation += 1
            handler.removeCallbacksAndMessages(null)
            connection.cancel()
        }
        onClosed()
    }
}
