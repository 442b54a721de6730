/*
 * Wraps a bare LinearLayout as a row and exposes it as container.
 */
package app.chat.ui

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class ContainerViewHolder(
    val container: LinearLayout
) : RecyclerView.ViewHolder(container)
