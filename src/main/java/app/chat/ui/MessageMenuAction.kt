package app.chat.ui

import app.model.MessageItem

/** Copy (0), quote (1), forward (2), recall (3) or delete (4) [message] through the row's callbacks. */
class MessageMenuAction(
    private val owner: MessageViewHolder,
    private val message: MessageItem,
    private val action: Int,
) : MessageActionCallback {
    override fun invoke() {
        when (action) {
            0 -> owner.onCopy(message)
            1 -> owner.onReply(message)
            2 -> owner.onForward(message)
            3 -> owner.onRecall(message)
            else -> owner.onDelete(message)
        }
    }
}
