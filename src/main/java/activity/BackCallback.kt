package activity

import androidx.activity.OnBackPressedCallback
import app.ui.MeetingWindow

/**
 * Back on the meeting screen: a meeting that can run in the background shrinks into its floating
 * window; before that, back leaves the meeting screen, and the session ends with it.
 */
class BackCallback(private val session: MeetingWindow) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val host = session.hostRef.get() ?: return
        if (session.minimizeReady) {
            host.minimizeToFloatingWindow()
        } else {
            host.finish()
        }
    }
}
