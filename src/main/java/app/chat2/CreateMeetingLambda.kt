package app.chat2

/**
 * Suspend block that creates a meeting.
 */
class CreateMeetingLambda(
    val repository: ChatRepository,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // Takes no arguments and returns the untyped result for the caller to cast.
        return repository.scope.createMeeting()
    }
}
