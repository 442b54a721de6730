/*
 * Holds the icon and title views of one member row, looked up once when the holder is created.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cysara.changliao.R
import androidx.recyclerview.widget.RecyclerView

class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.memberIcon)
        val titleView: TextView = itemView.findViewById(R.id.memberTitle)
    }
