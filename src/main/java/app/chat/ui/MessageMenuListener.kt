/*
 * Runs the action for the label picked in a message's long-press dialog, sending it to the view
 * holder, the image saver or the adapter.
 */
package app.chat.ui

import android.content.DialogInterface
import app.model.MessageItem
import app.ui.ImageSaver

class MessageMenuListener(
    private val items: List<String>,
    private val holder: MessageViewHolder,
    private val message: MessageItem,
    private val url: String,
    private val adapter: ChatAdapter,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // which indexes items, so items must be the same list the dialog showed. Labels not listed
        // here do nothing.
        when (items[which]) {
            "回复" -> holder.onReply(message)
            "保存图片" -> ImageSaver.saveImage(holder.itemView.context, url)
            "转发" -> holder.onForward(message)
            "撤回" -> holder.onRecall(message)
            "删除" -> holder.onDelete(message)
            "置顶", "群公告", "取消置顶" -> adapter.onPin(message)
        }
    }
}
