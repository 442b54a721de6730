/*
 * Forwards a red packet request for a room to the repository, returning its result.
 */
package app.chat2

import app.model.CreateRedPacketRequest

class SendRedPacketAction(private val repository: ChatRepository) {
    suspend operator fun invoke(roomId: String, request: CreateRedPacketRequest) = repository.sendRedPacket(roomId, request)
}
