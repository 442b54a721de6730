package app.chat2

class SendMessageLambda2(
    private val repository: ChatRepository,
    private val conversationId: String,
    private val messageType: Int,
    private val replyId: Int,
    private val content: String?,
) {
    /**
     * Lists room members paged by messageType and replyId; blank content becomes a null keyword.
     */
    suspend operator fun invoke() = repository.api.getRoomMembers(
        roomId = conversationId,
        offset = messageType,
        limit = replyId,
        keyword = content?.takeIf(String::isNotBlank),
    )
}
