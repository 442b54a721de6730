/*
 * Sends one message through the chat activity and settles the entry keyed by localId. On success
 * the entry is replaced with the server's message and the list scrolls down. On failure it is
 * marked failed, any replyTo item is passed to removeFailedMessage, and the error is shown.
 */
package app.ui

import android.net.Uri
import app.model.MessageItem
import com.cysara.changliao.ChatActivity

internal class SendMessageAction(
    private val activity: ChatActivity,
    private val uri: Uri?,
    private val msgtype: String,
    private val body: String,
    private val roundVideo: Boolean,
    private val replyTo: MessageItem?,
    private val localId: String,
) {
    suspend fun run() {
        val result = activity.sendMessageRequest(
            uri,
            msgtype,
            body,
            roundVideo,
            replyTo,
            localId
        )

        result.onSuccess { response ->
            activity.adapter.replaceMessage(localId, response.message)
            activity.scrollToBottom()
        }

        result.onFailure { e ->
            activity.adapter.markFailed(localId)
            replyTo?.let { activity.removeFailedMessage(it) }
            activity.showError(e.message)
        }
    }
}
