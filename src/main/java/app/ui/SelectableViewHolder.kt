/*
 * Row holder for a checkable list that finds its checkbox, title, subtitle and avatar views once,
 * when it is created, and keeps the selection lookup and toggle listener for binding.
 */
package app.ui

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.DispatchingFunction
import com.cysara.changliao.R

class SelectableViewHolder(
    itemView: View,
    val isSelected: DispatchingFunction,
    val onToggle: ForwardTargetToggleListener
) : RecyclerView.ViewHolder(itemView) {
    val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
    val titleView: TextView = itemView.findViewById(R.id.titleView)
    val avatarView: ImageView = itemView.findViewById(R.id.avatarView)
    val subtitleView: TextView = itemView.findViewById(R.id.subtitleView)
}
