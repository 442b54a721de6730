/*
 * Lets callers invoke the object directly to fetch group join requests from the repository.
 */
package app.chat2

class GetGroupJoinRequestsAction(private val repository: ChatRepository) {
    suspend operator fun invoke() = repository.getGroupJoinRequests()
}
