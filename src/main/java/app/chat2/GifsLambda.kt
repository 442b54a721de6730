package app.chat2

/**
 * Suspend thunk that fetches the favourite GIFs and returns the result.
 */
class GifsLambda(private val repository: ChatRepository) : suspend () -> Any? {
    override suspend fun invoke(): Any? = repository.scope.getGifs()
}
