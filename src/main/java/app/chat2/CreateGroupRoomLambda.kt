package app.chat2

import app.model.CreateGroupRequest

/**
 * Suspend block that creates a group room with a name and its member ids.
 */
class CreateGroupRoomLambda(
    val repository: ChatRepository,
    val name: String,
    val members: List<String>,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // The member list is sent as given; empty or duplicate ids are not filtered here.
        return repository.scope.createGroupRoom(
            request = CreateGroupRequest(
                name = name,
                members = members
            )
        )
    }
}
