/*
 * Sends a mention message from the chat and updates the adapter row keyed by roomId: it is
 * replaced with the server's message on success, or marked failed with the error shown.
 */
package app.ui

import com.cysara.changliao.ChatActivity
import app.model.MessageItem

suspend fun sendMentionMessage(chatActivity: ChatActivity, userId: String, messageItem: MessageItem, selectedIds: ArrayList<String>, roomId: String) {
        // "all" becomes the mention-everyone flag and other ids are kept only if they parse as
        // Long, so ["all","12","x"] gives [12] and true.
        val result = chatActivity.repository.sendMessage(chatActivity.conversationId, userId, messageItem, selectedIds.filter { it != "all" }.mapNotNull { it.toLongOrNull() }, selectedIds.contains("all"), roomId)
        result.onSuccess { response ->
            chatActivity.adapter.replaceMessage(roomId, response.message)
            chatActivity.onMessageSent()
        }
        result.exceptionOrNull()?.let { error ->
            chatActivity.adapter.markFailed(roomId)
            chatActivity.showError(error.message)
        }

}
