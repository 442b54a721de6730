/*
 * Fetches the activity's conversation messages and, only when the result succeeds, stores them,
 * resets the selection to index 0, re-renders and scrolls to the bottom; a failure changes
 * nothing.
 */
package app.ui

import com.cysara.changliao.ChatActivity

class ChatLoader(private val activity: ChatActivity) {
    suspend fun load() {
        val result = activity.repository.loadMessages(activity.conversationId)
        if (result.isSuccess) {
            activity.messages = result.getOrThrow()
            activity.selectedIndex = 0
            activity.renderMessages()
            activity.scrollToBottom()
        }
    }
}
