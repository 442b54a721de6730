package app.ui

import app.chat.ui.ZoomImageView
import app.scroll.BaseImageHolder

class ImageItemHolder(val image: ZoomImageView) : BaseImageHolder(image)
