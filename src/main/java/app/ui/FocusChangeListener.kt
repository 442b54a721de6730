package app.ui

import android.view.View
import com.cysara.changliao.ChatActivity

class FocusChangeListener(
    private val kind: Int,
    private val target: Any,
) : View.OnFocusChangeListener {
    /**
     * kind decides how target is cast. 0 requires a ChatActivity; other values require their
     * matching type, or a ClassCastException is thrown.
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
            1 -> {
                val controller = target as q3.c_2
                controller.t(controller.u())
            }
            else -> {
                val field = target as q3.i
                field.l = hasFocus
                field.q()
                if (!hasFocus) {
                    field.t(false)
                    field.m = false
                }
            }
        }
    }
}
