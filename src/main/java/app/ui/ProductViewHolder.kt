package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysara.changliao.R

/**
 * A search result row (R.layout.item_product): avatar, title and subtitle, with the adapter kept
 * for the row's click listeners.
 */
class ProductViewHolder(val adapter: SearchResultAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val avatar: ImageView = itemView.findViewById(R.id.productAvatar)
    val title: TextView = itemView.findViewById(R.id.productTitle)
    val subtitle: TextView = itemView.findViewById(R.id.productSubtitle)
}
