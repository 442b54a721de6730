/*
 * Sends several images as one "m.album" message to a room, optionally as a reply to another
 * message. The first image supplies the request's single media url, file name, mime type and size,
 * while the whole list goes in images. The given client message id, or a new UUID, is sent as
 * clientMessageId. The send runs on the IO dispatcher and returns whatever sendMessage returns.
 */
package app.chat2

import app.model.AlbumImage
import app.model.MessageItem
import app.model.SendMessageRequest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SendAlbumLambda(
            private val images: List<AlbumImage>,
            private val clientMessageId: String?,
            private val client: ChatRepository,
            private val roomId: String,
            private val body: String,
            private val reply: MessageItem?
        ): suspend () -> Any? {
            override suspend fun invoke(): Any? {
                // With an empty images list, the single-media fields are all null but the message
                // is still sent.
                val firstMedia = images.firstOrNull()
                // A null clientMessageId gets a fresh random UUID on every invocation, so repeated
                // calls differ.
                val txnId = clientMessageId ?: UUID.randomUUID().toString()
                // Switching to Dispatchers.IO keeps the network call off the caller's thread.
                return withContext(Dispatchers.IO) {
                    client.scope.sendMessage(
                        roomId,
                        SendMessageRequest(
                            body = body,
                            msgtype = "m.album",
                            mediaUrl = firstMedia?.mediaUrl,
                            fileName = firstMedia?.fileName,
                            mimeType = firstMedia?.mimeType,
                            fileSize = firstMedia?.fileSize,
                            images = images,
                            clientMessageId = txnId,
                            replyToEventId = reply?.eventId,
                            replyToBody = reply?.body,
                            replyToSender = reply?.sender,
                            replyToSenderName = reply?.senderName,
                            replyToMsgtype = reply?.msgtype,
                            replyToDurationSeconds = reply?.durationSeconds
                        )
                    )
                }
            }
        }
