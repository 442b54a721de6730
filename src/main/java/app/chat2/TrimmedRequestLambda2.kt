package app.chat2

/**
 * Deferred lookup; the input is trimmed only when invoke runs.
 */
internal class TrimmedRequestLambda2(
    private val repo: ChatRepository,
    private val input: String,
) : suspend () -> Any? {
    /**
     * Surrounding whitespace is removed so a pasted code still matches.
     */
    override suspend fun invoke(): Any? = repo.api.getUserByCode(input.trim())
}
