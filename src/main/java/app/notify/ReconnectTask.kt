package app.notify

/** A reconnect queued by [EventStreamClient.scheduleReconnect]; it is dropped once the stream moved on. */
class ReconnectTask(private val generation: Long, private val client: EventStreamClient) : Runnable {
    override fun run() {
        synchronized(client) {
            if (client.closed || client.generation != generation) return
            client.connect()
        }
    }
}
