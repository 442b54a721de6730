/*
 * Suspend block that fetches friend requests through the repository's scope.
 */
package app.chat2

class FriendRequestsLambda(private val repository: ChatRepository) : suspend () -> Any? {
    override suspend fun invoke(): Any? = repository.scope.getFriendRequests()
}
