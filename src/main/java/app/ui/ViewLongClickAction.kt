package app.ui

import android.view.View
import app.chat.ui.ChatViewHolder
import app.model.ConversationItem

/**
 * Long press on a conversation row (kind 2): the holder's menu function shows the session menu
 * anchored at the row. The press is always consumed.
 */
class ViewLongClickAction(
    private val kind: Int,
    private val holder: ChatViewHolder,
    private val item: ConversationItem,
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        holder.onItemLongClick(view, item)
        return true
    }
}
