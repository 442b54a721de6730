package app.chat2

/**
 * Suspend thunk that fetches the favourite GIFs and returns the result.
 */
class GifsLambda(private val `$receiver`: ChatRepository) : suspend () -> Any? {
    override suspend fun invoke(): Any? = `$receiver`.scope.getGifs()
}
