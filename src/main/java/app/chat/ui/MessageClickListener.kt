package app.chat.ui

import android.view.View
import app.model.MessageItem

/** Taps on a message's sender name (0) or avatar (1): both show the sender's profile sheet. */
class MessageClickListener(
    private val adapter: ChatAdapter,
    private val item: MessageItem,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.onGroupUser(item)
    }
}
