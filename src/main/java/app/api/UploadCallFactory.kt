/*
 * Routes requests: POST uploads to /api/media or to a path under /api/rooms/ ending in /messages
 * go through a client built for that call, and all other requests go to the shared client
 * unchanged. Each upload client comes from shared.newBuilder(), so it keeps the shared settings
 * and interceptors but gets its own connection pool, an HTTP/1.1-only protocol list and a call
 * timeout, plus a timing listener for /api/media. One report function, created with the factory,
 * receives the messages of every media upload listener.
 */
package app.api

import app.camera.SwitchFunction1
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * Call factory that sends POST uploads (`/api/media` and `/api/rooms/.../messages`) through a
 * dedicated HTTP/1.1 client with `Connection: close`; all other requests go to [shared].
 */
internal class UploadCallFactory(
    private val shared: OkHttpClient,
) : Call.Factory {

    /**
     * Passed to each UploadEventListener this factory creates; each listener invokes it once per
     * call with a formatted message.
     */
    private val uploadTimingReport = SwitchFunction1(14)

    override fun newCall(request: Request): Call {
        // encodedPath leaves out the query, so /api/media?x=1 still matches. Example: POST
        // /api/rooms/42/messages is an upload; a GET to that path, or POST
        // /api/rooms/42/messages/7, goes to shared.
        val path = request.url.encodedPath
        val isUploadRequest = request.method == "POST" &&
            (path == "/api/media" || (path.startsWith("/api/rooms/") && path.endsWith("/messages")))
        if (!isUploadRequest) return shared.newCall(request)

        // A new client is built for every upload call.
        val configuredClient = (
            shared.newBuilder().apply {
                // Dedicated pool: no idle connections kept, 1 s keep-alive.
                connectionPool(ConnectionPool(
                    /*maxIdleConnections =*/ 0,
                    /*keepAliveDuration =*/ 1L,
                    TimeUnit.SECONDS,
                ))
                // Force plain HTTP/1.1 for uploads.
                val protocolsCopy = listOf(Protocol.HTTP_1_1).toMutableList()
                // With the one-element list [HTTP_1_1], every check below passes and protocols()
                // receives just HTTP/1.1.
                require(Protocol.H2_PRIOR_KNOWLEDGE in protocolsCopy || Protocol.HTTP_1_1 in protocolsCopy) {
                    "protocols must contain h2_prior_knowledge or http/1.1: $protocolsCopy"
                }
                require(Protocol.H2_PRIOR_KNOWLEDGE !in protocolsCopy || protocolsCopy.size <= 1) {
                    "protocols containing h2_prior_knowledge cannot use other protocols: $protocolsCopy"
                }
                require(Protocol.HTTP_1_0 !in protocolsCopy) {
                    "protocols must not contain http/1.0: $protocolsCopy"
                }
                require(!(protocolsCopy as List<Protocol?>).contains(null)) {
                    "protocols must not contain null"
                }
                protocolsCopy.remove(Protocol.SPDY_3)
                protocols(protocolsCopy)
                // 0 disables the timeout for media uploads.
                val timeoutSeconds = if (path == "/api/media") 0L else 180L
                // Example: POST /api/rooms/42/messages gets 180 s for the whole call, while
                // /api/media gets no call timeout; the connect, read and write timeouts taken from
                // shared still apply.
                callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                if (path == "/api/media") {
                    // A new listener per call, so its counters hold the timings of one upload
                    // only.
                    eventListener(UploadEventListener(uploadTimingReport))
                }
            }.build()
        )
        // Connection: close asks the server to drop the connection after the response, in line
        // with the pool above that keeps no idle connections.
        val uploadRequest = request.newBuilder()
            .header("Connection", "close")
            .build()
        return configuredClient.newCall(uploadRequest)
    }
}
