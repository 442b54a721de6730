package app.chat2

class SinceLambda(
    private val since: Long,
    private val `$receiver`: ChatRepository,
    private val roomId: String
) : suspend () -> Any? {
    /**
     * Loads the room's conversations, passing since through unchanged.
     */
    override suspend fun invoke(): Any? = `$receiver`.scope.getCallSignals(roomId, since)
}
