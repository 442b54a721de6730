/*
 * Deferred call that fetches one room's pinned messages from the API.
 */
package app.chat2

internal class PinnedMessagesLambda(
    private val repo: ChatRepository,
    private val roomId: String,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = repo.api.getPinnedMessages(roomId)
}
