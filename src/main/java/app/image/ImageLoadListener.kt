package app.image

import android.widget.ImageView
import app.chat.ui.MessageViewHolder
import app.model.MessageItem
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Listens to an image load into a chat row. Kind 5 is a single image message: once the image is
 * known, the media box takes its aspect ratio (within 240 x 240 dp, at least 96 dp a side); a
 * failed load keeps the default box and centres the error icon. Nothing happens when the row has
 * been rebound to another message meanwhile (playIcon's tag holds the bound event id).
 */
class ImageLoadListener(
    @JvmField val kind: Int,
    @JvmField val holder: MessageViewHolder,
    @JvmField val item: MessageItem,
) : ImageRequest.Listener {

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        if (holder.playIcon.tag != item.eventId) return
        val width = result.drawable.intrinsicWidth
        val height = result.drawable.intrinsicHeight
        if (width <= 0 || height <= 0) return
        val max = 240f
        val scale = minOf(max / width, max / height)
        holder.setMediaSize(
            (width * scale).toInt().coerceIn(96, 240),
            (height * scale).toInt().coerceIn(96, 240),
        )
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        if (holder.playIcon.tag != item.eventId) return
        holder.playIcon.scaleType = ImageView.ScaleType.CENTER
    }
}
