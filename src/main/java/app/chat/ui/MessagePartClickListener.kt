package app.chat.ui

import android.view.View
import app.model.MessageItem

/**
 * Taps on parts of a message row: the reply card jumps to the quoted message (0), a contact card
 * opens the contact (1, 3), the failed mark retries the send (2), a red packet opens it (4).
 */
class MessagePartClickListener(
    private val holder: MessageViewHolder,
    private val item: MessageItem,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> holder.onQuotedClick(item)
            1, 3 -> holder.onContact(item)
            2 -> holder.onRetry(item)
            else -> holder.onRedPacket(item)
        }
    }
}
