/*
 * Reloads a room's messages around one anchor event and puts them in place of the room's stored
 * window, running the fetch, clear, save and filter in that order.
 */
package app.chat2

import app.model.MessagesPage

class RefreshMessagesLambda(
    private val repository: ChatRepository,
    private val roomId: String,
    private val anchorEventId: String,
) {
    suspend operator fun invoke(): MessagesPage {
        // The 30 before plus 79 after leave one slot of the 110 limit.
        val page = repository.api.getRoomMessages(
            roomId = roomId,
            from = null,
            limit = 110,
            before = null,
            anchor = anchorEventId,
            beforeCount = 30,
            afterCount = 79
        )
        // Clearing has to come before saving; reversed, the clear would run after the new page was
        // written.
        repository.syncManager.clearWindow(roomId)
        repository.syncManager.saveMessages(roomId, page.messages)
        // Callers get the page after filterDeletedLocally; the stored copy is unfiltered.
        return page.copy(
            messages = repository.syncManager.filterDeletedLocally(roomId, page.messages)
        )
    }
}
