package app.chat2

import app.model.CreateDmRequest

/**
 * Suspend block that creates a direct room with the given user id.
 */
class CreateDirectRoomLambda(
    val repository: ChatRepository,
    val target: String,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // The user id is sent as given, with no trimming or checks.
        return repository.scope.createDirectRoom(
            request = CreateDmRequest(target = target)
        )
    }
}
