package app.chat.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.ListItem
import com.cysara.changliao.R

/** One friend row of the contacts list (layout item_contact). */
class ContactViewHolder(
    itemView: View,
    private val onClick: (ListItem) -> Unit,
) : RecyclerView.ViewHolder(itemView) {
    val avatar: TextView = itemView.findViewById(R.id.contactAvatar)
    val nameView: TextView = itemView.findViewById(R.id.contactName)
    val statusView: TextView = itemView.findViewById(R.id.contactStatus)

    fun onItemClick(item: ListItem.ContactItem) {
        // The empty-list placeholder row has no id and opens nothing.
        if (item.id.isNotBlank()) onClick(item)
    }
}
