package app.chat2

class RoomsLambda(private val `$receiver`: ChatRepository) : suspend () -> Any? {
    /**
     * Returns the scope's rooms, with no room or paging arguments.
     */
    override suspend fun invoke(): Any? = `$receiver`.scope.getRooms()
}
