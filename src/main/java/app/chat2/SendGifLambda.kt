/*
 * Builds a GIF message from a saved favorite's media URL and sends it to one room, optionally
 * carrying fields copied from an existing message.
 */
package app.chat2

import app.model.GifFavorite
import app.model.MessageItem
import app.model.SendMessageRequest

internal class SendGifLambda(
    private val repository: ChatRepository,
    private val roomId: String,
    private val media: GifFavorite,
    private val event: MessageItem?
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Arguments are positional. When event is null all six event-derived fields are null;
        // otherwise its id, body, sender, sender name, type and duration fill them in that order.
        val body = SendMessageRequest(
            "GIF \u52a8\u6001\u56fe", 
            "m.gif", 
            media.mediaUrl, 
            null, null, null, null, 
            null, null, null, 
            if (event != null) event.eventId else null, 
            if (event != null) event.body else null, 
            if (event != null) event.sender else null, 
            if (event != null) event.senderName else null, 
            if (event != null) event.msgtype else null, 
            if (event != null) event.durationSeconds else null
        )
        return repository.scope.sendMessage(roomId, body)
    }
}
