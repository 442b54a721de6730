/*
 * Fetches and stores one page of a room's messages: the newest when beforeTime is null, or else
 * those before that time.
 */
package app.chat2

import app.model.MessagesPage

class SyncMessagesLambda(
    private val repository: ChatRepository,
    private val roomId: String,
    private val pageSize: Int,
    private val beforeTime: Long?,
) {
    suspend operator fun invoke(): MessagesPage {
        // By position, from, anchor and both counts are null, so no anchor window is asked for.
        val page = repository.api.getRoomMessages(roomId, null, pageSize, beforeTime, null, null, null)
        // Only the newest page sets hasOlder; older pages leave it as it was.
        if (beforeTime == null) {
            repository.syncManager.saveLatestMessages(roomId, page.messages)
            repository.syncManager.setHasOlder(roomId, page.hasOlder)
        } else {
            repository.syncManager.saveMessages(roomId, page.messages)
        }
        // The stored page is unfiltered; callers get it after filterDeletedLocally.
        return page.copy(
            messages = repository.syncManager.filterDeletedLocally(roomId, page.messages)
        )
    }
}
