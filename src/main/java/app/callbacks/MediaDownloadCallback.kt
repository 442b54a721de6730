package app.callbacks

import android.widget.Toast
import app.chat.ui.MessageViewHolder
import app.model.MessageItem
import java.io.File

/**
 * Receives a downloaded media file for a message row (kind 6: a voice message, which is played
 * once it is on disk). A null file means the download failed: the row leaves its preparing state
 * and says so, unless the user has already moved on to another message.
 */
class MediaDownloadCallback(
    @JvmField val kind: Int,
    @JvmField val holder: MessageViewHolder,
    @JvmField val message: MessageItem,
) : (File?) -> Unit {
    override fun invoke(file: File?) {
        if (file != null) {
            // startPlayback itself does nothing when the row now shows another event.
            MessageViewHolder.startPlayback(holder, message, file)
            return
        }
        if (holder.playingEventId != message.eventId) return
        holder.isPreparing = false
        holder.playingEventId = null
        holder.playButton.text = "▶"
        Toast.makeText(holder.itemView.context, "语音下载失败", Toast.LENGTH_SHORT).show()
    }
}
