package app.chat2

import app.model.MessageItem
import app.model.SendMessageRequest

internal class SendBodyMessage(private val service: ChatRepository, private val text: String, private val request: MessageItem) {
    /**
     * A null body or msgtype falls back to "消息" or "m.text". roundVideo is sent only when true and
     * is null otherwise.
     */
    suspend operator fun invoke() = service.scope.sendMessage(text, SendMessageRequest(request.body ?: "消息", request.msgtype ?: "m.text", request.mediaUrl, fileName = request.fileName, mimeType = request.mimeType, fileSize = request.fileSize, images = request.images, roundVideo = request.roundVideo.takeIf { it }, contactUserId = request.contactUserId, contactUsername = request.contactUsername, contactDisplayName = request.contactDisplayName, contactAvatarUrl = request.contactAvatarUrl, contactPrivileged = request.contactPrivileged))
}
