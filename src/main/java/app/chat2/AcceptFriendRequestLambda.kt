/*
 * Accepts a friend request by sending the stored id to acceptFriendRequest.
 */
package app.chat2

class AcceptFriendRequestLambda(
    private val repository: ChatRepository,
    private val userId: Long,
) {
    suspend operator fun invoke() = repository.api.acceptFriendRequest(userId)
}
