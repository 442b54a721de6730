package app.ui

import android.view.View
import app.chat.ui.ChatViewHolder
import app.model.ConversationItem

/**
 * Row taps of ChatListAdapter. Kind 2 is a forward-target row: the row's checkbox is flipped and
 * the new state reported with the target. Any other kind (17) is a conversation row and opens it
 * through the holder's click function.
 */
class ViewClickAction(
    private val kind: Int,
    private val holder: Any,
    private val item: Any,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            2 -> {
                val row = holder as SelectableViewHolder
                val checked = !row.checkBox.isChecked
                row.checkBox.isChecked = checked
                row.onToggle.invoke(item, checked)
            }
            else -> (holder as ChatViewHolder).onItemClick(item as ConversationItem)
        }
    }
}
