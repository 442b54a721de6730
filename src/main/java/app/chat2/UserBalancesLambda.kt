package app.chat2

/**
 * Deferred call; userId is passed through to the API unchanged.
 */
internal class UserBalancesLambda(
    private val repo: ChatRepository,
    private val userId: Long,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = repo.api.getUserBalances(userId)
}
