/*
 * Turns a tap on a mention into adapter.onMentionUser with the mention text, except the
 * all-members mention.
 */
package app.chat.ui

import android.text.style.ClickableSpan
import android.view.View

class ClickSpan(
    val mention: String,
    val adapter: ChatAdapter
) : ClickableSpan() {
    override fun onClick(widget: View) {
        when (mention) {
            // 点击“所有人”不做处理
            "所有人" -> {
            }
            else -> adapter.onMentionUser(mention)
        }
    }
}
