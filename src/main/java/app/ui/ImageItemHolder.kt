/*
 * Wraps a ZoomImageView as a RecyclerView item view so adapters can reach the image directly.
 */
package app.ui

import app.chat.ui.ZoomImageView
import androidx.recyclerview.widget.RecyclerView

class ImageItemHolder(val image: ZoomImageView) : RecyclerView.ViewHolder(image)
