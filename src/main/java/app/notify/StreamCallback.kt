package app.notify

import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener

/**
 * Listens to one SSE connection of [client]. Every callback is ignored once the client opened a
 * newer connection, was closed, or the session's token changed.
 */
class StreamCallback(
    private val client: EventStreamClient,
    private val generation: Long,
    private val token: String,
) : EventSourceListener() {
    override fun onOpen(eventSource: EventSource, response: Response) {
        client.runIfCurrent(generation, token) {
            // A successful connect resets the backoff.
            client.retryCount = 0
            client.onConnected()
        }
    }

    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        // Frames without an event line are SSE's default "message" event.
        client.runIfCurrent(generation, token) { client.onEvent(type ?: "message", data) }
    }

    override fun onClosed(eventSource: EventSource) {
        // The server ended the stream: connect again after the backoff.
        client.runIfCurrent(generation, token) { client.scheduleReconnect() }
    }

    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        val code = response?.code
        response?.close()
        client.runIfCurrent(generation, token) {
            if (code == 401) {
                // The token was revoked: no reconnect; the owner ends the session (on the main
                // thread, outside this client's lock).
                client.handler.post { client.onUnauthorized() }
            } else {
                client.scheduleReconnect()
            }
        }
    }
}
