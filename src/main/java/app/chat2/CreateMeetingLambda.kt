package app.chat2

/**
 * Suspend block that creates a meeting.
 */
class CreateMeetingLambda(
    val owner: ChatRepository,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // Takes no arguments and returns the untyped result for the caller to cast.
        return owner.scope.createMeeting()
    }
}
