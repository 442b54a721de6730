/*
 * Marks a chat room read on the server and, when asked to, clears the local draft and unread count
 * and reloads the messages.
 */
package app.ui

import com.cysara.changliao.ChatActivity

class MarkReadAction(
    private val activity: ChatActivity,
    private val target: String,
    private val clearOnSuccess: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val repo = activity.repository
        // Marks the room read up to the target event.
        repo.markRead(activity.roomId, target).onSuccess {
            // Local state is reset only if clearing was requested and the screen is idle and
            // resumed.
            if (!clearOnSuccess || activity.isBusy || !activity.isResumed()) {
                return@onSuccess
            }
            activity.draftMessage = null
            activity.unreadCount = 0
            activity.reloadMessages()
        }.onFailure {
            // Cleared only if it still equals this target, so a newer pending target set in the
            // meantime survives.
            if (activity.pendingTarget == target) {
                activity.pendingTarget = null
            }
        }
    }
}
