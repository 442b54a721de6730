package app.chat2

class RoomMembersLambda(
    private val repository: ChatRepository,
    private val conversationId: String,
    private val offset: Int,
    private val limit: Int,
    private val content: String?,
) {
    /**
     * Lists room members paged by offset and limit; blank content becomes a null keyword.
     */
    suspend operator fun invoke() = repository.api.getRoomMembers(
        roomId = conversationId,
        offset = offset,
        limit = limit,
        keyword = content?.takeIf(String::isNotBlank),
    )
}
