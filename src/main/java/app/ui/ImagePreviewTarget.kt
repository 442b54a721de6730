/*
 * ViewHolder whose item view is the bare ImageView it exposes.
 */
package app.ui

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

internal class ImagePreviewTarget(
    val imageView: ImageView
) : RecyclerView.ViewHolder(imageView)
