package app.chat2

import app.model.MessagesPage

class SyncMessagesLambda(
    private val repository: ChatRepository,
    private val conversationId: String,
    private val pageSize: Int,
    private val beforeTime: Long?,
) {
    suspend operator fun invoke(): MessagesPage {
        val page = repository.api.getRoomMessages(conversationId, null, pageSize, beforeTime, null, null, null)
        // A null beforeTime fetches the newest page, and only that page replaces the latest window
        // and hasOlder.
        if (beforeTime == null) {
            repository.syncManager.saveLatestMessages(conversationId, page.messages)
            repository.syncManager.setHasOlder(conversationId, page.hasOlder)
        } else {
            repository.syncManager.saveMessages(conversationId, page.messages)
        }
        // The stored page is unfiltered; callers get it after filterPending.
        return page.copy(
            messages = repository.syncManager.filterPending(conversationId, page.messages)
        )
    }
}
