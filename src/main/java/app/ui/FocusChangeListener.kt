package app.ui

import android.view.View
import com.cysara.changliao.ChatActivity

class FocusChangeListener(
    private val kind: Int,
    private val target: Any,
) : View.OnFocusChangeListener {
    /**
     * kind decides how target is cast: 0 requires a ChatActivity. (The other kinds were
     * material's text-field icon delegates, which the library handles itself.)
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (kind) {
            0 -> {
                // Only gaining focus hides a visible emoji panel. Losing focus leaves it alone.
                if (hasFocus) {
                    val activity = target as ChatActivity
                    if (activity.emojiPanel.visibility == View.VISIBLE) {
                        activity.hideEmojiPanel()
                    }
                }
            }
        }
    }
}
