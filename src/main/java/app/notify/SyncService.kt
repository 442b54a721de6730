/*
 * Keeps a single event-stream connection open while a session token exists. start builds and
 * connects an EventStreamClient, and stop cancels its stream and pending callbacks. An
 * unread_changed event launches a message sync on a shared IO scope, where the SupervisorJob keeps
 * one failed sync from cancelling the others.
 */
package app.notify

import android.content.Context
import app.chat2.SessionPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object SyncService {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var streamClient: EventStreamClient? = null
    private var syncJob: Job? = null

    fun start(context: Context) {
        val appContext = context.applicationContext
        val prefs = SessionPreferences(appContext)
        // Without a token, any existing connection is torn down instead of started.
        if (prefs.token == null) {
            stop()
            return
        }
        // Repeated start calls are no-ops while a client exists.
        if (streamClient != null) {
            return
        }
        val client = EventStreamClient(
            tokenManager = prefs,
            onEvent = { type, data ->
                if (type == "unread_changed") {
                    scope.launch {
                        messageSyncTask(appContext)
                    }
                }
            },
            onUnauthorized = {
            }
        )
        streamClient = client
        // Resets the flags under the same client lock that stop uses, so the two cannot
        // interleave.
        synchronized(client) {
            client.stopped = false
            client.retryCount = 0
            client.connect()
        }
    }

    fun stop() {
        syncJob?.cancel()
        syncJob = null
        val client = streamClient
        if (client != null) {
            synchronized(client) {
                client.stopped = true
                // Invalidates callbacks scheduled by the previous connection
                client.generation += 1L
                // A null token removes every pending callback and message on that handler.
                client.handler.removeCallbacksAndMessages(null)
                client.activeStream?.cancel()
                client.activeStream = null
            }
        }
        streamClient = null
    }
}
