package app.ui

import app.chat.ui.ZoomImageView
import androidx.recyclerview.widget.RecyclerView.ViewHolder as BaseImageHolder

class ImageItemHolder(val image: ZoomImageView) : BaseImageHolder(image)
