/*
 * Times the phases of one upload call from OkHttp events and reports them as a single text line.
 * callStart, connectStart and requestHeadersStart record System.nanoTime() timestamps, and
 * connectEnd, requestBodyEnd and responseHeadersEnd turn them into millisecond durations. callEnd
 * or callFailed then formats the latest values and hands the text to report. All state is per
 * instance, and UploadCallFactory creates one instance per media upload.
 */
package app.api

import okhttp3.Protocol
import okhttp3.Response
import okhttp3.Call
import okhttp3.EventListener
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.UUID

/**
 * `report` receives one formatted timing message per call, when it ends or fails.
 */
internal class UploadEventListener(

    private val report: (Any?) -> Any?,

) : EventListener() {

    /**
     * The first 8 characters of a random UUID, to tell the report lines of different uploads
     * apart.
     */
    private val uploadId: String = UUID.randomUUID().toString()

        .take(8)

    private var callStartNanos: Long = 0L

    private var connectStartNanos: Long = 0L

    private var requestHeadersStartNanos: Long = 0L

    private var requestBodyStartNanos: Long = 0L

    private var connectMs: Long = 0L

    private var requestBytes: Long = 0L

    /**
     * -1 means the phase was never reached: if the call fails before the body is written or before
     * response headers arrive, the report shows -1.
     */
    private var bodyWriteMs: Long = -1L

    private var responseWaitMs: Long = -1L

    override fun callStart(call: Call) {

        callStartNanos = System.nanoTime()

    }

    override fun connectStart(call: Call, address: InetSocketAddress, proxy: Proxy) {

        connectStartNanos = System.nanoTime()

    }

    /**
     * Only attempts that reach connectEnd add time. Example: attempts of 120 ms and 80 ms give
     * connectMs=200, while a failed attempt adds nothing.
     */
    override fun connectEnd(call: Call, address: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {

        // Accumulated across connection attempts of the same call.

        connectMs += (System.nanoTime() - connectStartNanos) / 1_000_000

    }

    override fun requestHeadersStart(call: Call) {

        requestHeadersStartNanos = System.nanoTime()

    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {

        requestBodyStartNanos = System.nanoTime()

        // requestBodyStartNanos holds the body-end time, so bodyWriteMs covers header writing plus
        // body writing. Example: headers start at 0 ns and the body ends at 2_500_000_000 ns,
        // giving 2500.
        bodyWriteMs = (requestBodyStartNanos - requestHeadersStartNanos) / 1_000_000

        requestBytes = byteCount

    }

    override fun responseHeadersEnd(call: Call, response: Response) {

        // Zero means no body end was recorded, so responseWaitMs stays -1 and is not measured from
        // an unset timestamp.
        if (requestBodyStartNanos != 0L) {

            // Example: the body ended at 2.5 s and the headers arrived at 3.1 s, giving 600.
            responseWaitMs = (System.nanoTime() - requestBodyStartNanos) / 1_000_000

        }

    }

    override fun callEnd(call: Call) {

        logResult("ok")

    }

    override fun callFailed(call: Call, ioe: IOException) {

        // On failure, result is the exception's simple class name, such as SocketTimeoutException.
        logResult(ioe::class.java.simpleName)

    }

    private fun logResult(result: String) {

        val bytes = requestBytes

        val connect = connectMs

        val bodyWrite = bodyWriteMs

        val responseWait = responseWaitMs

        // Measured from callStart to the moment of reporting, so it covers the whole call,
        // including failed attempts.
        val totalMs = (System.nanoTime() - callStartNanos) / 1_000_000

        val message = buildString {

            append("upload id=").append(uploadId)

            append(" result=").append(result)

            append(" bytes=").append(bytes)

            append(" connectMs=").append(connect)

            append(" bodyWriteMs=").append(bodyWrite)

            append(" responseWaitMs=").append(responseWait)

            append(" totalMs=").append(totalMs)

        }

        report.invoke(message)

    }

}
