package app.chat2

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Daemon threads at a fixed [priority] (e.g. 2 for background media work), numbered by creation. */
class PriorityThreadFactory(private val priority: Int) : ThreadFactory {
    private val count = AtomicInteger(0)

    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable, "media-worker-${count.incrementAndGet()}").apply {
            isDaemon = true
            priority = this@PriorityThreadFactory.priority
        }
}
