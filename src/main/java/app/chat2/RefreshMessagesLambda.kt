package app.chat2

import app.model.MessagesPage

class RefreshMessagesLambda(
    private val repository: ChatRepository,
    private val conversationId: String,
    private val anchorEventId: String,
) {
    suspend operator fun invoke(): MessagesPage {
        val page = repository.api.getRoomMessages(
            roomId = conversationId,
            from = null,
            limit = 110,
            before = null,
            anchor = anchorEventId,
            beforeCount = 30,
            afterCount = 79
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
