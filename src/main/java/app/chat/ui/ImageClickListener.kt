/*
 * Routes a tap on a chat media tile: videos go to the holder's player, and images open the preview
 * screen over the message's non-video URLs.
 */
package app.chat.ui

import app.media.AppState
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.model.AlbumImage
import app.model.MessageItem
import com.cysara.changliao.ImagePreviewActivity

class ImageClickListener(
    private val isVideo: Boolean,
    private val holder: MessageViewHolder,
    private val currentUrl: String,
    private val message: MessageItem,
    private val container: FrameLayout,
    private val urls: List<String>,
    private val attachments: List<AlbumImage>
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (isVideo) {
            holder.openMedia(
                currentUrl,
                message.body ?: "视频",
                false,
                container.getChildAt(container.childCount - 1) as? TextView
            )
        } else {
            // URLs are paired with attachments by index, so a URL that has no attachment or no
            // mime type counts as an image.
            val imageUrls = urls.mapIndexedNotNull { index, url ->
                val mimeType = attachments.getOrNull(index)?.mimeType ?: ""
                if (mimeType.startsWith("video/")) null else MessageViewHolder.toAbsoluteUrl(url)
            }
            // indexOf returns -1 when currentUrl is absent, and this becomes 0, so the preview
            // starts at the first image; an empty list falls back to currentUrl alone.
            val position = imageUrls.indexOf(currentUrl).coerceAtLeast(0)
            val context = holder.itemView.context
            context.startActivity(
                AppState.createIntent(
                    context,
                    imageUrls.ifEmpty { listOf(currentUrl) },
                    position
                )
            )
        }
    }
}
