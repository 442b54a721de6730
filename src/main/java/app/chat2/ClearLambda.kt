package app.chat2

/**
 * Suspend thunk that clears the repository's scope and returns its result.
 */
class ClearLambda(private val `$receiver`: ChatRepository) : suspend () -> Any? {
    override suspend fun invoke(): Any? = `$receiver`.scope.getGifs()
}
