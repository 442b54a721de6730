package app.chat2

import app.model.MessageItem
import app.model.SendMessageRequest

class SendMessageLambda(private val repository: ChatRepository,
                             private val roomId: String,
                             private val body: String,
                             private val clientMessageId: String?,
                             private val event: MessageItem?,
                             private val mentions: List<Long>,
                             private val mentionAll: Boolean) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Every userReply field comes from event, so with no event they are all null. clientMessageId
        // and mentions pass through as given, nulls included.
        return repository.scope.sendMessage(
            roomId = roomId,
            request = SendMessageRequest(body = body,
            clientMessageId = clientMessageId,
            replyToEventId = event?.eventId,
            replyToBody = event?.body, replyToSender = event?.sender,
                replyToSenderName = event?.senderName, replyToMsgtype = event?.msgtype, replyToDurationSeconds = event?.durationSeconds, mentionUserIds = mentions, mentionAll = mentionAll)
        )
    }
}
