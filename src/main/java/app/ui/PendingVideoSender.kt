/*
 * Sends a video whose message is already shown in the chat. It fills in a default type and body,
 * then calls ChatActivity.sendVideoMessage. Success swaps the placeholder for the server's message
 * and scrolls to the latest; failure marks it failed and shows the error.
 */
package app.ui

import android.net.Uri
import app.model.MessageItem
import com.cysara.changliao.ChatActivity

suspend fun sendPendingVideo(
    activity: ChatActivity,
    fileUri: Uri,
    event: MessageItem,
    relatedEvent: MessageItem
) {
    val msgtype = event.msgtype ?: "m.video"
    val body = event.body ?: "\u89c6\u9891"
    val roundVideo = event.roundVideo
    val eventId = event.eventId
    val result = ChatActivity.sendVideoMessage(
        activity,
        fileUri,
        msgtype,
        body,
        roundVideo,
        relatedEvent,
        eventId
    )
    if (result.isSuccess) {
        val response = result.getOrThrow()
        // The placeholder is found by the pending event's id, the same id passed to the send.
        activity.adapter.replaceMessage(event.eventId, response.message)
        ChatActivity.scrollToLatest(activity)
    }
    if (result.isFailure) {
        val throwable = result.exceptionOrNull()
        activity.adapter.markFailed(event.eventId)
        ChatActivity.showSendError(activity, throwable?.message)
    }
}
