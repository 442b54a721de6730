package app.chat2

import app.model.RoomMembersLookupRequest

class JoinedRoomsLambda(private val roomIds: ArrayList<String>,
                             private val repository: ChatRepository,
                             private val accountKey: String) : suspend () -> List<Any?> {
    override suspend fun invoke(): List<Any?> {
        // The set drops members repeated across batches; a batch without "joined" adds nothing.
        return mutableSetOf<Any?>().apply {
            // Sent 500 rooms per request: 1,200 ids make calls of 500, 500 and 200.
            for (batch in roomIds.chunked(500)) {
                addAll(repository.scope.lookupRoomMembers(accountKey, RoomMembersLookupRequest(usernames = batch))["joined"] as List<*>? ?: emptyList<String>())
            }
        }.toList()
    }
}
