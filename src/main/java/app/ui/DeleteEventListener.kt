/*
 * Handles the button press of a dialog about one chat message. Mode 0 recalls the message in a
 * coroutine on the activity's lifecycle scope; any other mode deletes the event for this room from
 * the local database, drops it from the adapter, and shows a toast. A failed delete shows the
 * exception's message, or a fixed fallback text.
 */
package app.ui

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.model.MessageItem
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.launch

class DeleteEventListener(
    private val activity: ChatActivity,
    private val event: MessageItem,
    private val mode: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // `mode` is fixed when the listener is built; the clicked button is not used.
        when (mode) {
            0 -> activity.lifecycleScope.launch { activity.recallMessage(event) }
            else -> {
                val repository = activity.repository
                // `runCatching` catches any exception from the DAO, so exactly one of the two
                // branches below runs.
                val result = runCatching {
                    repository.eventDao.deleteEvent(activity.roomId, event.eventId)
                }
                if (result.isSuccess) {
                    activity.adapter.removeMessage(event.eventId)
                    Toast.makeText(activity, "已从此移动端删除", Toast.LENGTH_SHORT).show()
                }
                result.exceptionOrNull()?.let { throwable ->
                    Toast.makeText(activity, throwable.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
