/*
 * Fills the forward picker from the repository's room summaries. On success it hides the spinner,
 * drops the excluded and archived rooms, gives each remaining room a display name and avatar
 * colour, and replaces the adapter's list. On failure it shows the error message and closes the
 * picker.
 */
package app.ui

import android.view.View
import android.widget.Toast
import app.chat.ui.ChatUtils
import com.cysara.changliao.ForwardPickerActivity

suspend fun loadForwardTargets(activity: ForwardPickerActivity, excludeRoomId: String) {
    activity.repository.loadRoomSummaries().onSuccess { rooms ->
        activity.loading.visibility = View.GONE
        val filtered = rooms.filter { it.roomId != excludeRoomId && !it.archived }
        activity.emptyText.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        // A title starting with "!" is skipped like a blank one, and an other-member ID such as
        // "@bob:example.org" yields "bob".
        val targets = filtered.map { room ->
            // Falls back to the localpart of the other member's user ID
            val displayName = room.title?.takeIf { it.isNotBlank() && !it.startsWith("!") }
                ?: room.name?.takeIf { it.isNotBlank() }
                ?: room.otherMemberId?.substringAfter("@")?.substringBefore(":")
                ?: if (room.direct) "私聊" else "群聊"
            ForwardTarget(
                roomId = room.roomId,
                name = displayName,
                avatarUrl = room.avatarUrl,
                avatarColor = ChatUtils.avatarColor(displayName),
            )
        }
        // Clearing before adding replaces the list rather than appending to it.
        activity.pickerAdapter.items.clear()
        activity.pickerAdapter.items.addAll(targets)
        activity.pickerAdapter.notifyDataSetChanged()
    }.onFailure { error ->
        activity.loading.visibility = View.GONE
        Toast.makeText(activity, error.message ?: "无法加载会话列表", Toast.LENGTH_SHORT).show()
        activity.finish()
    }
}
