/*
 * Mutes or unmutes a room by sending the repository a one-entry settings map keyed "muted"; the
 * call returns nothing.
 */
package app.chat2

class SetRoomMutedAction(private val repository: ChatRepository) {
    suspend operator fun invoke(roomId: String, muted: Boolean) {
        repository.updateRoomSettings(roomId, mapOf("muted" to muted))
    }
}
