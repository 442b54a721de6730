package app.ui

/**
 * The page's close request, run from a coroutine: the window is released and its screen finished.
 */
class WindowReleaseCoroutine(private val window: MeetingWindow) {
    suspend fun invoke() {
        window.release()
    }
}
