package app.chat2

/**
 * Deferred call; key and flag go to the room-profile request together.
 */
internal class FlaggedRequestLambda(
    private val repo: ChatRepository,
    private val key: String,
    private val flag: Boolean,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = repo.api.getRoomProfile(key, flag)
}
