package app.ui

import kotlinx.coroutines.CoroutineScope

class MeetingRefreshAction(private val owner: MeetingWindow) : suspend (CoroutineScope) -> Unit {
    /** Refreshes the meeting screen if it is still alive. */
    override suspend fun invoke(scope: CoroutineScope) {
        // When activityRef yields null, nothing runs.
        owner.hostRef.get()?.refreshState()
    }
}
