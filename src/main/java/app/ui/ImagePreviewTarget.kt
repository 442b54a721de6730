package app.ui

import android.widget.ImageView
import app.scroll.BaseImageHolder

/**
 * Keeps the wrapped ImageView reachable as a public property.
 */
internal class ImagePreviewTarget(
    val imageView: ImageView
) : BaseImageHolder(imageView)
