/*
 * Wraps the repository's checkIn as a callable suspend action.
 */
package app.chat2

class CheckInAction(private val repository: ChatRepository) {
    suspend operator fun invoke() = repository.checkIn()
}
