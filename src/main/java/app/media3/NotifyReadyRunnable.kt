package app.media3

import java.io.File

/** Hands a finished thumbnail (or null) to every caller that waited for it, on the thread it runs on. */
class NotifyReadyRunnable(
    private val callbacks: List<(File?) -> Unit>,
    private val result: File?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        callbacks.forEach { it(result) }
    }
}
