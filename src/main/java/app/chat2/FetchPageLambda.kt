package app.chat2

class FetchPageLambda(
    private val repository: ChatRepository,
    private val sessionKey: String,
    private val conversationId: String,
    private val pageSize: Int,
) {
    /**
     * Fetches room media with null as the last argument on every call.
     */
    suspend operator fun invoke() = repository.api.getRoomMedia(
        sessionKey,
        conversationId,
        pageSize,
        null,
    )
}
