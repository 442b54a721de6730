/*
 * Long-click listener that picks its action by kind: 0 confirms removing a GIF favourite, 1 shows
 * a QR code, and any other value passes the event to the view holder's item handler. Every branch
 * returns true, consuming the event.
 */
package app.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.chat.ui.ChatViewHolder
import app.model.ConversationItem
import app.model.GifFavorite
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.MyQrActivity

class LongClickHandler(
    val kind: Int,
    val target: Any,
    val payload: Any,
) : View.OnLongClickListener {
    /**
     * Target and payload must match the kind's expected types, or the as casts throw
     * ClassCastException.
     */
    override fun onLongClick(v: View): Boolean = when (kind) {
        0 -> {
            val activity    = target as ChatActivity
            val gif = payload as GifFavorite
            AlertDialog.Builder(activity)
                .setMessage("从 GIF 面板移除这个动态图？")
                .setNegativeButton("取消", null)
                .setPositiveButton("移除") { _, _ -> activity.removeFavorite(gif) }
                .show()
            true
        }
        1 -> {
            (target as MyQrActivity).showQrCode(payload as String)
            true
        }
        else -> {
            val holder = target as ChatViewHolder
            val item = payload as ConversationItem
            holder.onItemLongClick(holder.itemView, item)
            true
        }
    }
}
