package app.chat2

/**
 * Suspend block that fetches the current user.
 */
class CurrentUserLambda(
    val repository: ChatRepository,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // Returns the result untyped, so callers must cast it themselves.
        return repository.scope.getCurrentUser()
    }
}
