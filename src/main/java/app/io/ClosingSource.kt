/*
 * Wraps a source so that finishBody runs at most once through these paths: either when a read
 * first reports end of stream, or on close before that has happened.
 */
package app.io

import app.buffer.BufferSink
import app.callbacks.UrlUtils
import app.http.BufferSource

class ClosingSource(source: BufferSource) : ClearHistoryListener(source) {
    // Set once the underlying source has returned -1.
    var exhausted: Boolean = false

    override fun close() {
        if (closed) {
            return
        }
        if (!exhausted) {
            finishBody()
        }
        // Set only after finishBody returns, so a throwing finishBody leaves the source open and a
        // later close retries it.
        closed = true
    }

    override fun read(sink: BufferSink, byteCount: Long): Long {
        if (byteCount < 0L) {
            val s = UrlUtils.concat(
                "byteCount < 0: ", byteCount
            )
            throw IllegalArgumentException(s.toString())
        }
        // Checked before exhausted, so reads after close throw even at end of stream; a byteCount
        // of zero passes through to the wrapped read.
        if (closed) {
            throw IllegalStateException("closed")
        }
        if (exhausted) {
            return -1L
        }
        val read = super.read(sink, byteCount)
        if (read == -1L) {
            exhausted = true
            finishBody()
            return -1L
        }
        return read
    }
}
