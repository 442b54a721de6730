/*
 * Handles the end of a video download: it drops the URL from the adapter's in-progress set, resets
 * the status icon, then either shows a failure toast or opens the downloaded file in the video
 * player.
 */
package app.chat.ui

import android.net.Uri
import android.widget.TextView
import android.widget.Toast
import java.io.File
import android.util.TypedValue

class VideoDownloadCallback(
    private val adapter: ChatAdapter,
    private val url: String,
    private val statusView: TextView?,
    private val textSize: Float?,
    private val viewHolder: MessageViewHolder,
    private val title: String,
    private val roundVideo: Boolean,
) : (File?) -> Unit {
    override fun invoke(file: File?) {
        adapter.downloadingVideoUrls.remove(url)
        // The tag check resets the view only if it still belongs to this download's URL, since a
        // recycled holder may now show another message. The tag is cleared so the view is no
        // longer tied to this URL.
        if (statusView != null && statusView.tag == url) {
            statusView.tag = null
            // A failed download shows the download arrow again so it can be retried; a successful
            // one shows the play icon.
            val icon = if (file == null) "↓" else "▶"
            statusView.text = icon
            if (textSize != null) {
                // The stored size is applied in pixels, matching the units of
                // TextView.getTextSize.
                statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
        }
        if (file == null) {
            Toast.makeText(viewHolder.itemView.context, "视频下载失败，请重试", Toast.LENGTH_SHORT).show()
        } else {
            val context = viewHolder.itemView.context
            val uri = Uri.fromFile(file).toString()
            context.startActivity(MessageViewHolder.videoIntent(context, uri, title, roundVideo, url))
        }
    }
}
