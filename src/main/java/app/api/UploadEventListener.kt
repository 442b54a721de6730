package app.api

import B4.N_2
import B4.f_2
import B4.s_2
import app.camera.SwitchFunction1
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.UUID

/**
 * `report` receives one formatted timing message per call, when it ends or fails.
 */
internal class UploadEventListener(

    private val report: SwitchFunction1,

) : s_2() {

    /**
     * First 8 hex characters of a random UUID, short enough for log lines but not guaranteed
     * unique.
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
     * -1 marks a value never measured; it is reported as -1 when its event does not fire.
     */
    private var bodyWriteMs: Long = -1L

    private var responseWaitMs: Long = -1L

    override fun c(call: F4.j) {

        callStartNanos = System.nanoTime()

    }

    override fun e(call: f_2, address: InetSocketAddress, proxy: Proxy) {

        connectStartNanos = System.nanoTime()

    }

    override fun d(call: f_2, address: InetSocketAddress, proxy: Proxy) {

        // Accumulated across connection attempts of the same call.

        connectMs += (System.nanoTime() - connectStartNanos) / 1_000_000

    }

    override fun g(call: f_2) {

        requestHeadersStartNanos = System.nanoTime()

    }

    override fun f(call: f_2, byteCount: Long) {

        requestBodyStartNanos = System.nanoTime()

        // Covers header start to this event. Nanoseconds divide down to whole milliseconds, e.g.
        // 2_500_000 ns gives 2.
        bodyWriteMs = (requestBodyStartNanos - requestHeadersStartNanos) / 1_000_000

        requestBytes = byteCount

    }

    override fun h(call: f_2, response: N_2) {

        // Without a body event the start stays 0, and the difference would be the raw nanoTime.
        if (requestBodyStartNanos != 0L) {

            responseWaitMs = (System.nanoTime() - requestBodyStartNanos) / 1_000_000

        }

    }

    override fun a(call: F4.j) {

        logResult("ok")

    }

    override fun b(call: F4.j, ioe: IOException) {

        logResult(ioe::class.java.simpleName)

    }

    /**
     * The fields are read once so the message reflects a single snapshot of the timings.
     */
    private fun logResult(result: String) {

        val bytes = requestBytes

        val connect = connectMs

        val bodyWrite = bodyWriteMs

        val responseWait = responseWaitMs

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
