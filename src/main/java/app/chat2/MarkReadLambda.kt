/*
 * Captures a room and event id so that marking the room read through the repository's scope can
 * run later as a suspend call.
 */
package app.chat2

import app.model.MarkReadRequest

class MarkReadLambda(private val repository: ChatRepository,
                          private val roomId: String,
                          private val eventId: String) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.scope.markRoomRead(roomId, MarkReadRequest(eventId))
    }
}
