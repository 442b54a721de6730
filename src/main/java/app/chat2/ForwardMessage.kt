/*
 * Re-sends an existing message into a room, copying its media, file, album and contact fields into
 * a new send request.
 */
package app.chat2

import app.model.MessageItem
import app.model.SendMessageRequest

internal class ForwardMessage(private val service: ChatRepository, private val roomId: String, private val message: MessageItem) {
    /**
     * A null body becomes "消息" and a null msgtype "m.text"; roundVideo false is sent as null, so
     * only true is sent.
     */
    suspend operator fun invoke() = service.scope.sendMessage(roomId, SendMessageRequest(message.body ?: "消息", message.msgtype ?: "m.text", message.mediaUrl, fileName = message.fileName, mimeType = message.mimeType, fileSize = message.fileSize, images = message.images, roundVideo = message.roundVideo.takeIf { it }, contactUserId = message.contactUserId, contactUsername = message.contactUsername, contactDisplayName = message.contactDisplayName, contactAvatarUrl = message.contactAvatarUrl, contactPrivileged = message.contactPrivileged))
}
