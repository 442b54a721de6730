package app.chat2

import app.model.MessagesPage

class RefreshMessagesLambda(
    private val repository: ChatRepository,
    private val conversationId: String,
    private val sessionKey: String,
) {
    suspend operator fun invoke(): MessagesPage {
        val page = repository.api.fetchMessages(
            conversationId = conversationId,
            limit = 110,
            beforeTime = null,
            sessionKey = sessionKey,
            pageNumber = 30,
            shardCount = 79
        )
        // Clearing after the fetch leaves the cached window intact if fetchMessages throws.
        repository.syncManager.clearWindow(conversationId)
        repository.syncManager.saveMessages(conversationId, page.messages)
        // Callers get the page after filterPending; the stored copy is unfiltered.
        return page.copy(
            messages = repository.syncManager.filterPending(conversationId, page.messages)
        )
    }
}
