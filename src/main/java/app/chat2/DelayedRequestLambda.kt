package app.chat2

/**
 * Deferred call; delayMillis is passed through to the API unchanged.
 */
internal class DelayedRequestLambda(
    private val repo: ChatRepository,
    private val delayMillis: Long,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = repo.api.getUserBalances(delayMillis)
}
