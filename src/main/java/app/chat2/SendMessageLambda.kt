package app.chat2

import app.model.MessageItem
import app.model.SendMessageRequest

class SendMessageLambda(private val repository: ChatRepository,
                             private val accountKey: String,
                             private val roomId: String,
                             private val threadRoot: String?,
                             private val event: MessageItem?,
                             private val mentions: List<Long>,
                             private val notify: Boolean) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Every userReply field comes from event, so with no event they are all null. threadRoot
        // and mentions pass through as given, nulls included.
        return repository.scope.sendMessage(
            roomId = accountKey,
            request = SendMessageRequest(body = roomId,
            clientMessageId = threadRoot,
            replyToEventId = event?.eventId,
            replyToBody = event?.body, replyToSender = event?.sender,
                replyToSenderName = event?.senderName, replyToMsgtype = event?.msgtype, replyToDurationSeconds = event?.durationSeconds, mentionUserIds = mentions, mentionAll = notify)
        )
    }
}
