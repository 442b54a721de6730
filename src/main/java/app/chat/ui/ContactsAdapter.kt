/*
 * Shows a flat list of section headers and contacts in a RecyclerView. Each item gets a header or
 * contact row layout, and the row is filled in at bind time. getItemViewType maps each item's
 * subtype to the view type that onCreateViewHolder inflates, and onBindViewHolder casts the holder
 * by that same subtype. The casts therefore hold only while these two mappings agree. Clicks on
 * contact rows go to the callback given at construction.
 */
package app.chat.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.ListItem
import com.cysara.changliao.R

class ContactsAdapter(
    private val onItemClick: (ListItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * setItems copies the caller's elements into this list, so later changes to the caller's list
     * show only after another setItems call.
     */
    private val items = mutableListOf<ListItem>()

    fun setItems(data: List<ListItem>) {
        items.clear()
        items.addAll(data)
        // Every visible row is rebound; no diffing is done.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    // 0: 分组标题，1: 联系人
    override fun getItemViewType(position: Int): Int {
        // There is no else branch, so this when must cover every ListItem subtype; a new subtype
        // needs a branch here and in onBindViewHolder.
        return when (items[position]) {
            is ListItem.SectionItem -> 0
            is ListItem.ContactItem -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than 0 gets the contact layout.
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.item_section_header, parent, false)
                HeaderViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_contact, parent, false)
                ContactViewHolder(view, onItemClick)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is ListItem.SectionItem -> {
                val h = holder as HeaderViewHolder
                h.titleView.text = item.title
            }
            is ListItem.ContactItem -> {
                val h = holder as ContactViewHolder
                val ctx = h.itemView.context
                // 设置头像颜色
                val colorResId = item.avatarColor
                val tint = ColorStateList.valueOf(
                    ctx.getColor(colorResId)
                )
                h.avatar.backgroundTintList = tint
                // Uses the name's first character, so "Alice" gives "A", and an empty name gives
                // "?".
                h.avatar.text = item.name.firstOrNull()?.toString() ?: "?"
                h.nameView.text = item.name
                h.statusView.text = item.status
                // The listener is set again on every bind, so a recycled row reports its current
                // item.
                h.itemView.setOnClickListener { h.onItemClick(item) }
            }
        }
    }
}
