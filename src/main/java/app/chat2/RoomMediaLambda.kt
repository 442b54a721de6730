/*
 * Fetches a room's media of one type with a limit; the fourth argument is always null.
 */
package app.chat2

class RoomMediaLambda(
    private val repository: ChatRepository,
    private val roomId: String,
    private val type: String,
    private val limit: Int,
) {
    suspend operator fun invoke() = repository.api.getRoomMedia(
        roomId,
        type,
        limit,
        null,
    )
}
