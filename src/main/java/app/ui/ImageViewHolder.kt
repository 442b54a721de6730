package app.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A member row of the invite chooser; [chooser] is the chooser whose selection the row
 * shows and changes.
 */
class ImageViewHolder(val chooser: ChooserDialog, itemView: View) : RecyclerView.ViewHolder(itemView)
