package app.chat2

import app.model.CreateGroupRequest

/**
 * Suspend block that creates a group room with a name and its member ids.
 */
class ListRequestLambda(
    val owner: ChatRepository,
    val firstValue: String,
    val values: List<String>,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // The member list is sent as given; empty or duplicate ids are not filtered here.
        return owner.scope.createGroupRoom(
            request = CreateGroupRequest(
                name = firstValue,
                members = values
            )
        )
    }
}
