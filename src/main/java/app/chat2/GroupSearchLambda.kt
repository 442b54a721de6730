package app.chat2

/**
 * Deferred call; keyword is passed to the group search without trimming.
 */
internal class GroupSearchLambda(
    private val repo: ChatRepository,
    private val keyword: String,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = repo.api.searchGroups(keyword)
}
