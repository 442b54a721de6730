package app.chat2

class RoomsLambda(private val repository: ChatRepository) : suspend () -> Any? {
    /**
     * Returns the scope's rooms, with no room or paging arguments.
     */
    override suspend fun invoke(): Any? = repository.scope.getRooms()
}
