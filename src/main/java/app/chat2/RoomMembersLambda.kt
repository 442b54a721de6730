package app.chat2

class RoomMembersLambda(
    private val repository: ChatRepository,
    private val roomId: String,
    private val offset: Int,
    private val limit: Int,
    private val keyword: String?,
) {
    /**
     * Lists room members paged by offset and limit; a blank keyword is sent as none.
     */
    suspend operator fun invoke() = repository.api.getRoomMembers(
        roomId = roomId,
        offset = offset,
        limit = limit,
        keyword = keyword?.takeIf(String::isNotBlank),
    )
}
