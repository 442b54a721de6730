/*
 * Applies one realtime message event to the chat screen, with mode choosing how. Mode 0 replaces a
 * message already held in the adapter's list, while any other mode treats the event as a new
 * arrival. New arrivals either go into the list or only raise the activity's unread counter and
 * badge.
 */
package app.ui

import app.model.RealtimeMessageEvent
import com.cysara.changliao.ChatActivity

class ChatMessageRunnable(private val activity: ChatActivity, private val event: RealtimeMessageEvent, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // In both modes, an event the repository reports as deleted locally is skipped.
                if (activity.repository.isDeletedLocally(activity.roomId, event.message.eventId)) return
                val localIndex = activity.adapter.messages.indexOfFirst { it.eventId == event.message.eventId }
                // Updates for messages that are not in the adapter's list are dropped.
                if (localIndex < 0) return
                val cached = activity.adapter.messages[localIndex]
                val updated = event.message.copy(
                    receiptStatus = if (cached.receiptStatus == "read") "read" else event.message.receiptStatus ?: cached.receiptStatus,
                )
                activity.adapter.messages[localIndex] = updated
                activity.adapter.notifyItemChanged(localIndex)
            }
            else -> {
                if (activity.repository.isDeletedLocally(activity.roomId, event.message.eventId)) return
                val eventId = event.message.eventId
                // A null or blank event id triggers a full reload of the messages instead of an
                // insert.
                if (eventId.isNullOrBlank()) {
                    activity.reloadMessages(false)
                    return
                }
                // In the background the message is not added to the list, only counted as unread.
                if (activity.isBackground) {
                    activity.unreadCount++
                    activity.updateUnreadBadge()
                } else {
                    // Position is read before the insert, so the check reflects where the user was
                    // before the list grew.
                    val wasAtBottom = activity.isAtBottom()
                    // Scrolling or counting happens only when addMessage reports that the message
                    // was added.
                    if (activity.adapter.addMessage(event.message)) {
                        if (wasAtBottom) {
                            activity.scrollToBottom()
                            activity.markVisibleRead()
                        } else {
                            activity.unreadCount++
                            activity.updateUnreadBadge()
                        }
                    }
                }
            }
        }
    }
}
