/*
 * Holds a row whose only child is one TextView, looked up once at construction.
 */
package app.chat.ui

import android.view.View
import android.widget.TextView
import com.cysara.changliao.R
import androidx.recyclerview.widget.RecyclerView.ViewHolder

class SingleTextViewHolder(itemView: View) : ViewHolder(itemView) {
    @JvmField val textView: TextView = itemView.findViewById(R.id.textView)
}
