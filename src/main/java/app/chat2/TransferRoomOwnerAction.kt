package app.chat2

class TransferRoomOwnerAction(private val repository: ChatRepository) {
    suspend operator fun invoke(roomId: String, username: String) {
        // Passes username as the second argument of transferRoomOwner and drops any result.
        repository.transferRoomOwner(roomId, username)
    }
}
