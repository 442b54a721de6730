package app.chat2

import com.google.gson.JsonObject

/**
 * Suspend block that sends a meeting action with its JSON payload.
 */
class MeetingActionLambda(
    val repository: ChatRepository,
    val roomId: String,
    val action: JsonObject,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // Forwards both values unchanged and returns the untyped result.
        return repository.scope.handleMeetingAction(roomId, action)
    }
}
