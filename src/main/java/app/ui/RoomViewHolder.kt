package app.ui

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView.ViewHolder as BaseImageHolder

/**
 * Keeps the GroupManagePanel given at construction next to the row's LinearLayout view.
 */
internal class RoomViewHolder(val adapter: GroupManagePanel, view: LinearLayout) : BaseImageHolder(view)
