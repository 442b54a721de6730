package app.chat.ui

import app.model.MessageItem

/** Copy (0), quote (1), forward (2), recall (3) or delete (4) [message] through the row's callbacks. */
class MessageMenuAction(
    private val holder: MessageViewHolder,
    private val message: MessageItem,
    private val action: Int,
) : MessageActionCallback {
    override fun invoke() {
        when (action) {
            0 -> holder.onCopy(message)
            1 -> holder.onReply(message)
            2 -> holder.onForward(message)
            3 -> holder.onRecall(message)
            else -> holder.onDelete(message)
        }
    }
}
