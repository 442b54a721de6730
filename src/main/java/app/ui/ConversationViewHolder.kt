/*
 * Holds the five child views of one conversation row, found by id once when the holder is built,
 * so binding sets name, time, preview, unread badge and avatar without further lookups.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysara.changliao.R

class ConversationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameText: TextView = itemView.findViewById(R.id.conversationName)
    val timeText: TextView = itemView.findViewById(R.id.conversationTime)
    val previewText: TextView = itemView.findViewById(R.id.conversationPreview)
    val badgeText: TextView = itemView.findViewById(R.id.conversationUnread)
    val avatarView: ImageView = itemView.findViewById(R.id.conversationAvatar)
}
