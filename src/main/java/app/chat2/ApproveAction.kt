/*
 * Approves or rejects one join request in a room by sending the matching action through
 * service.scope.
 */
package app.chat2

internal class ApproveAction(private val service: ChatRepository, private val roomId: String, private val requestId: Long, private val approved: Boolean) { suspend operator fun invoke() = service.scope.updateJoinRequest(roomId, requestId, mapOf("action" to if (approved) "approve" else "reject")) }
