package app.chat2

/**
 * Suspend block that either adds or removes a room admin, depending on [isPrimary].
 */
class BranchingLambda(
    val isPrimary: Boolean,
    val owner: ChatRepository,
    val firstValue: String,
    val secondValue: String,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // True adds the admin and false removes it; both branches take the same room and user ids.
        if (isPrimary) {
            owner.scope.addRoomAdmin(
                roomId = firstValue,
                username = secondValue,
            )
        } else {
            owner.scope.removeRoomAdmin(
                roomId = firstValue,
                username = secondValue,
            )
        }
    }
}
