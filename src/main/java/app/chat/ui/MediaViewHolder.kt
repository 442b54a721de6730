/*
 * Holds one media cell of MediaAdapter: the thumbnail, the video duration label and the badge that
 * shows the pick number.
 */
package app.chat.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView

import com.cysara.changliao.R

class MediaViewHolder(val adapter: MediaAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val thumbnail: ImageView = itemView.findViewById(R.id.imgThumb)
    val durationText: TextView = itemView.findViewById(R.id.tvDuration)
    val selectionBadge: TextView = itemView.findViewById(R.id.tvSelection)
}
