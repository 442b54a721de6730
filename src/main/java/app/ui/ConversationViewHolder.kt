package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.scroll.BaseImageHolder
import com.cysara.changliao.R

/**
 * Views are looked up once per holder; a missing id fails when the holder is created.
 */
class ConversationViewHolder(itemView: View) : BaseImageHolder(itemView) {
    val nameText: TextView = itemView.findViewById(R.id.name_text)
    val timeText: TextView = itemView.findViewById(R.id.time_text)
    val previewText: TextView = itemView.findViewById(R.id.preview_text)
    val badgeText: TextView = itemView.findViewById(R.id.badge_text)
    val avatarView: ImageView = itemView.findViewById(R.id.avatar_view)
}
