package app.chat2

class ResumeW0Lambda(private val `$receiver`: ChatRepository) : suspend () -> Any? {
    /**
     * Returns the scope's private messages, with no room or paging arguments.
     */
    override suspend fun invoke(): Any? = `$receiver`.scope.getRooms()
}
