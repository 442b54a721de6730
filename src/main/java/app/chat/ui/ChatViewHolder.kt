/*
 * Looks up the views of one conversation-list row once, when the holder is built, and passes
 * clicks and long clicks on a ConversationItem to the two callbacks given at construction.
 */
package app.chat.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.DispatchingFunction
import app.model.ConversationItem
import com.cysara.changliao.R

/** One row of the conversation list (layout item_conversation). */
class ChatViewHolder(
    itemView: View,
    private val onClick: DispatchingFunction,
    private val onLongClick: SessionMenuFunction,
) : RecyclerView.ViewHolder(itemView) {
    /**
     * All lookups run in the constructor, so the inflated row layout must contain each of these
     * ids.
     */
    val letterView: TextView = itemView.findViewById(R.id.conversationLetter)
    val avatarView: ImageView = itemView.findViewById(R.id.conversationAvatar)
    val nameView: TextView = itemView.findViewById(R.id.conversationName)
    val previewView: TextView = itemView.findViewById(R.id.conversationPreview)
    val timeView: TextView = itemView.findViewById(R.id.conversationTime)
    val mutedView: View = itemView.findViewById(R.id.conversationMuted)
    val unreadView: TextView = itemView.findViewById(R.id.conversationUnread)

    fun onItemClick(item: ConversationItem) {
        onClick.invoke(item)
    }

    fun onItemLongClick(view: View, item: ConversationItem) {
        onLongClick.invoke(view, item)
    }
}
