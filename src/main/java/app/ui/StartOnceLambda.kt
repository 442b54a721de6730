/*
 * Skips when owner.started is set; otherwise sets it, then calls prepare and begin in that order.
 */
package app.ui

class StartOnceLambda(private val owner: MeetingWindow) {

    suspend fun start() {
        if (!owner.started) {
            owner.started = true
            owner.prepare()
            owner.begin()
        }
    }
}
