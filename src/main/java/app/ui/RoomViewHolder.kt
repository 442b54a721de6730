/*
 * Row holder that pairs a LinearLayout item view with its GroupManagePanel.
 */
package app.ui

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

internal class RoomViewHolder(val panel: GroupManagePanel, view: LinearLayout) : RecyclerView.ViewHolder(view)
