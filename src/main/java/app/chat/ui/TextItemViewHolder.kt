/*
 * Holds a three-line text row: title, subtitle and detail views, looked up once. It also keeps a
 * click callback that receives an arbitrary item.
 */
package app.chat.ui

import android.view.View
import android.widget.TextView
import com.cysara.changliao.R
import androidx.recyclerview.widget.RecyclerView.ViewHolder

class TextItemViewHolder(
    itemView: View,
    @JvmField val onItemClick: (Any?) -> Unit
) : ViewHolder(itemView) {

    @JvmField val titleText: TextView = itemView.findViewById(R.id.titleText)
    @JvmField val subtitleText: TextView = itemView.findViewById(R.id.subtitleText)
    @JvmField val detailText: TextView = itemView.findViewById(R.id.detailText)
}
