/*
 * Sends a favorited GIF as a reply; on success the returned message is shown locally, relayed to
 * the room, and the input cleared, otherwise the error text is shown.
 */
package app.ui

import app.model.GifFavorite
import app.model.MessageItem
import com.cysara.changliao.ChatActivity

suspend fun sendGifMessage(activity: ChatActivity, gif: GifFavorite, replyTo: MessageItem) {
    val result = activity.repository.sendMessage(activity.conversationId, gif, replyTo)
    result.onSuccess {
        activity.adapter.addMessage(it.message)
        // The message from the send result, not the GIF itself, is what gets relayed to the room.
        activity.repository.sendRoomMessage(activity.conversationId, it.message)
        activity.clearInput()
        activity.scrollToBottom()
        ChatActivity.refreshList(activity)
    }
    result.onFailure { error ->
        ChatActivity.showError(activity, error.message)
    }
}
