package app.ui

import android.widget.ImageView
import android.widget.TextView
import com.cysara.changliao.R
import androidx.recyclerview.widget.RecyclerView.ViewHolder as Y_2

/**
 * Views are looked up once per holder rather than on every bind.
 */
class MemberViewHolder(itemView: android.view.View) : Y_2(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.memberIcon)
        val titleView: TextView = itemView.findViewById(R.id.memberTitle)
    }
