package app.chat2

/**
 * Suspend block that either adds or removes a room admin, depending on [makeAdmin].
 */
class SetRoomAdminLambda(
    val makeAdmin: Boolean,
    val repository: ChatRepository,
    val roomId: String,
    val username: String,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // True adds the admin and false removes it; both branches take the same room and user ids.
        if (makeAdmin) {
            repository.scope.addRoomAdmin(
                roomId = roomId,
                username = username,
            )
        } else {
            repository.scope.removeRoomAdmin(
                roomId = roomId,
                username = username,
            )
        }
    }
}
