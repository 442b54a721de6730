package app.ui

import kotlinx.coroutines.CoroutineScope

class MeetingMinimizeAction(private val owner: MeetingWindow) : suspend (CoroutineScope) -> Unit {
    /** Minimises the meeting into its floating window if the screen is still alive. */
    override suspend fun invoke(scope: CoroutineScope) {
        // When activityRef yields null, nothing runs.
        owner.hostRef.get()?.minimizeToFloatingWindow()
    }
}
