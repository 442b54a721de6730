/*
 * Pulls server updates from the last saved pts, stores each page's events, passes each event to
 * the callback, and saves the new pts after every page.
 */
package app.chat2

import app.model.UpdateEventData
import app.notify.EventDispatcher

class UpdatesLoop(private val repository: ChatRepository, private val callback: (String, UpdateEventData) -> Any?) {
    // Fetches updates in pages of 500 until the server reports no more or the pts stops advancing.
    suspend operator fun invoke() {
        var pts = repository.lastPts()
        while (true) {
            val result = repository.getUpdates(pts, 500)
            repository.saveEvents(result.events)
            result.events.forEach { event ->
                if (event.eventName == "history_cleared" || event.eventName == "room_deleted") {
                    val roomId = event.data.roomId
                    if (roomId != null) {
                        // Events with a null roomId skip this removal but still reach the
                        // callback.
                        EventDispatcher.latestByRoom.remove(roomId)
                    }
                }
                callback(event.eventName, event.data)
            }
            repository.savePts(result.currentPts)
            if (!result.hasMore || result.currentPts <= pts) break
            // The next page starts from the pts re-read from the repository, not from currentPts
            // directly.
            pts = repository.lastPts()
        }
    }
}
