package app.chat.ui

import android.view.View
import android.widget.TextView
import com.cysara.changliao.R
import androidx.recyclerview.widget.RecyclerView.ViewHolder as Y_2

/**
 * View holder for rows whose layout shows only one text view.
 */
class SingleTextViewHolder(itemView: View) : Y_2(itemView) {
    @JvmField val textView: TextView = itemView.findViewById(R.id.textView)
}
