/*
 * Caches the thumbnail, title and subtitle views of an image row, and keeps the click
 * DispatchingFunction for the code that binds the row.
 */
package app.chat.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.DispatchingFunction
import com.cysara.changliao.R

class ImageItemViewHolder(
    itemView: View,
    val onItemClick: DispatchingFunction
) : RecyclerView.ViewHolder(itemView) {
    /**
     * These lookups happen once, so a recycled holder reuses the same views when it is rebound.
     */
    val image: ImageView = itemView.findViewById(R.id.imageThumb)
    val titleText: TextView = itemView.findViewById(R.id.titleText)
    val subtitleText: TextView = itemView.findViewById(R.id.subtitleText)
}
