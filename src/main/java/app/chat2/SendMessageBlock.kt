/*
 * Second step of a file send, after the upload: it turns the upload result and the message draft
 * into one send request, then returns the server's response to the caller.
 */
package app.chat2

import app.model.MediaUploadResponse
import app.model.MessageItem
import app.model.SendMessageRequest
import app.model.SendMessageResponse
import kotlinx.coroutines.CoroutineScope

/**
 * Sends an uploaded file (video, voice, file) as a message shaped by [message] (type, caption,
 * reply, duration); with [echoLocally] the sent message also goes into the room's cache.
 */
class SendMessageBlock(
    private val repository: ChatRepository,
    private val roomId: String,
    private val upload: MediaUploadResponse,
    private val message: MessageItem,
    private val fileName: String,
    private val mimeType: String,
    private val thumbnailUrl: String?,
    private val localId: String,
    private val echoLocally: Boolean,
) : suspend (CoroutineScope) -> SendMessageResponse {
    override suspend fun invoke(scope: CoroutineScope): SendMessageResponse {
        // A blank caption falls back to fileName and a null msgtype to m.file; for example, body "
        // " with fileName a.mp4 sends body a.mp4. A blank mimeType takes the upload's contentType,
        // and a false roundVideo is sent as null.
        val request = SendMessageRequest(
            body = message.body?.takeIf { it.isNotBlank() } ?: fileName,
            msgtype = message.msgtype ?: "m.file",
            mediaUrl = upload.url,
            thumbnailUrl = thumbnailUrl,
            fileName = fileName,
            mimeType = mimeType.ifBlank { upload.contentType },
            fileSize = message.fileSize,
            clientMessageId = localId,
            roundVideo = message.roundVideo.takeIf { it },
            replyToEventId = message.replyToEventId,
            replyToBody = message.replyToBody,
            replyToSender = message.replyToSender,
            replyToSenderName = message.replyToSenderName,
            replyToMsgtype = message.replyToMsgtype,
            replyToDurationSeconds = message.replyToDurationSeconds,
        )
        val response = repository.api.sendMessage(roomId, request)
        // The server's returned message, not the local draft, is what gets cached, so the cached
        // copy carries the fields the server assigned.
        if (echoLocally) repository.sendRoomMessage(roomId, response.message)
        return response
    }
}
