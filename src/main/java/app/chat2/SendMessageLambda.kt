package app.chat2

import app.model.MessageItem
import app.model.SendMessageRequest

class SendMessageLambda(private val repository: ChatRepository,
                             private val accountKey: String,
                             private val roomId: String,
                             private val threadRoot: String?,
                             private val event: MessageItem?,
                             private val mentions: List<String>?,
                             private val notify: Boolean) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Every userReply field comes from event, so with no event they are all null. threadRoot
        // and mentions pass through as given, nulls included.
        return repository.scope.sendMessage(
            accountKey = accountKey,
            body = SendMessageRequest(roomId = roomId,
            threadRoot = threadRoot,
            userReply = event?.eventId,
            userReplyBody = event?.body, userReplySenderId = event?.sender,
                userReplySenderName = event?.senderName, userReplyMsgtype = event?.msgtype, userReplyMediaLength = event?.durationSeconds, mentions = mentions, notify = notify)
        )
    }
}
