package app.chat2

/**
 * Deferred lookup; the code is trimmed only when invoke runs.
 */
internal class UserByCodeLambda(
    private val repo: ChatRepository,
    private val code: String,
) : suspend () -> Any? {
    /**
     * Surrounding whitespace is removed so a pasted code still matches.
     */
    override suspend fun invoke(): Any? = repo.api.getUserByCode(code.trim())
}
