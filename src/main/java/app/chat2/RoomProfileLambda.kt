package app.chat2

/**
 * Deferred call; roomId and flag go to the room-profile request together.
 */
internal class RoomProfileLambda(
    private val repo: ChatRepository,
    private val roomId: String,
    private val flag: Boolean,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = repo.api.getRoomProfile(roomId, flag)
}
