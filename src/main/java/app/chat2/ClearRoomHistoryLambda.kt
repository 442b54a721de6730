/*
 * Suspend call asking the API to clear one room's history.
 */
package app.chat2

class ClearRoomHistoryLambda(private val repository: ChatRepository, private val roomId: String) {
    suspend operator fun invoke() {
        repository.api.clearRoomHistory(roomId)
    }
}
