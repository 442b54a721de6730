/*
 * Handles touches for the chat screen by mode: mode 0 only closes a visible emoji panel, and every
 * other mode hands the event to the activity.
 */
package app.ui

import android.view.MotionEvent
import android.view.View
import com.cysara.changliao.ChatActivity

class ChatTouchListener(
    private val activity: ChatActivity,
    private val mode: Int,
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean = when (mode) {
        0 -> {
            if (event.actionMasked == MotionEvent.ACTION_DOWN && activity.emojiPanel.visibility == View.VISIBLE) {
                activity.hideEmojiPanel()
            }
            // Returning false leaves the touch unconsumed, so the view still receives it after the
            // panel is hidden.
            false
        }
        else -> activity.handleTouchEvent(event)
    }
}
