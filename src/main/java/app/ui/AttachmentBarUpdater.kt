/*
 * Serves as a callback with two modes: mode 0 takes a MediaItem and toggles its uri in the
 * activity's attachment selection, while any other mode takes the selection size and updates the
 * composer bar to match it.
 */
package app.ui

import android.view.View
import app.chat.ui.MediaItem
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.R

class AttachmentBarUpdater(private val activity: ChatActivity, private val mode: Int) : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        when (mode) {
            0 -> {
                val item = it as MediaItem
                activity.toggleAttachment(item.uri)
                return Unit
            }
            else -> {
                val size = it as Int
                activity.attachmentComposerBar.visibility = if (size > 0) View.VISIBLE else View.GONE
                activity.sendSelectedAttachmentButton.visibility = if (size > 0) View.VISIBLE else View.GONE
                // The badge shows only from two items, so size 1 shows the bar and send button but
                // no badge, yet its text is still set for every size, including 0.
                activity.attachmentSendBadge.visibility = if (size > 1) View.VISIBLE else View.GONE
                activity.attachmentSendBadge.text = size.toString()
                activity.attachmentTitle.text = if (size > 0) "已选择 $size 个媒体 ›" else "照片和视频"
                activity.attachmentTitle.setTextColor(activity.getColor(if (size > 0) R.color.primary else R.color.text_secondary))
                return Unit
            }
        }
    }
}
