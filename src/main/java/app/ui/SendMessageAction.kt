package app.ui

import android.net.Uri
import app.model.MessageItem
import com.cysara.changliao.ChatActivity

internal class SendMessageAction(
    private val activity: ChatActivity,
    private val uri: Uri?,
    private val content: String,
    private val sender: String,
    private val isRetry: Boolean,
    private val message: MessageItem?,
    private val conversationId: String,
) {
    suspend fun run() {
        val result = activity.sendMessageRequest(
            uri,
            content,
            sender,
            isRetry,
            message,
            conversationId
        )

        // The server's returned message replaces the local entry, then the list scrolls to the
        // end.
        result.onSuccess { response ->
            activity.adapter.replaceMessage(conversationId, response.message)
            activity.scrollToBottom()
        }

        result.onFailure { e ->
            activity.adapter.markFailed(conversationId)
            // Removal runs only when a message was passed in; a null message skips it.
            message?.let { activity.removeFailedMessage(it) }
            activity.showError(e.message)
        }
    }
}
