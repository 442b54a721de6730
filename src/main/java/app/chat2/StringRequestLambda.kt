package app.chat2

/**
 * Deferred call; the pinned-messages request is sent only when invoke runs.
 */
internal class StringRequestLambda(
    private val repo: ChatRepository,
    private val key: String,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = repo.api.getPinnedMessages(key)
}
