/*
 * Clears the activity's chat history through the repository. On success it resets the message
 * list, paging and unread state, and on failure it shows the error as a toast.
 */
package app.ui

import android.widget.Toast
import com.cysara.changliao.ChatActivity

class ClearHistoryCoroutine(
    val activity: ChatActivity,
    val targetConversationId: Int,
) {
    suspend fun execute() {
        val result = activity.repository.clearHistory(activity.chatId, forAll = false)
        result.onSuccess {
            // Only reset the list when the current session still matches
            if (targetConversationId == activity.currentSessionId) {
                activity.adapter.setMessages(emptyList())
                activity.messageList = emptyList()
                // Paging restarts at page 0 with hasMore false, since the cleared history leaves
                // nothing to page through.
                activity.nextPage = 0
                activity.refreshMessages()
                activity.autoScroll = true
                activity.hasMore = false
                activity.unreadCount = 0
                activity.updateEmptyState()
                Toast.makeText(activity, "\u5386\u53f2\u6d88\u606f\u5df2\u6e05\u7a7a", Toast.LENGTH_SHORT).show()
            }
        }.onFailure {
            // If the session changed while the clear ran, success shows nothing, but a failure is
            // toasted whatever the session.
            Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
        }
    }
}
