/*
 * Looks up which given usernames have joined a room, merging batched answers without duplicates.
 */
package app.chat2

import app.model.RoomMembersLookupRequest

class JoinedMembersLambda(private val usernames: ArrayList<String>,
                             private val repository: ChatRepository,
                             private val roomId: String) : suspend () -> List<Any?> {
    override suspend fun invoke(): List<Any?> {
        return mutableSetOf<Any?>().apply {
            // Sent 500 names per request: 1,200 names make calls of 500, 500 and 200.
            for (batch in usernames.chunked(500)) {
                // A missing "joined" entry adds nothing; an empty usernames list makes no request
                // and returns an empty list.
                addAll(repository.scope.lookupRoomMembers(roomId, RoomMembersLookupRequest(usernames = batch))["joined"] as List<*>? ?: emptyList<String>())
            }
        }.toList()
    }
}
