package app.ui

/**
 * Suspending wrapper so the window refresh can run from a coroutine.
 */
suspend fun callbackResume(window: MeetingWindow) {
    window.update()
}
