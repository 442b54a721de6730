package app.chat2

/**
 * Deferred call; roomId and includeMediaSummary go to the room-profile request together.
 */
internal class RoomProfileLambda(
    private val repo: ChatRepository,
    private val roomId: String,
    private val includeMediaSummary: Boolean,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = repo.api.getRoomProfile(roomId, includeMediaSummary)
}
