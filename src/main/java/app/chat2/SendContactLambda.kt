/*
 * Builds a contact-card message from a user summary and sends it to one room through the
 * repository's scope, returning whatever sendMessage returns.
 */
package app.chat2

import app.model.SendMessageRequest
import app.model.UserSummary

internal class SendContactLambda(
    private val repository: ChatRepository,
    private val roomId: String,
    private val contact: UserSummary
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Falls back to the numeric id, as text, when there is no public id, and to the username
        // when the display name is null.
        val publicUserId = contact.publicUserId ?: contact.id.toString()
        val displayName = contact.displayName ?: contact.username
        val body = SendMessageRequest(
            "[\u540d\u7247]", 
            "m.contact", 
            null, null, null, null, null, null, null, 
            null, null, null, null, null, null, null, 
            publicUserId, 
            contact.username, 
            displayName, 
            contact.avatarUrl, 
            contact.privileged
        )
        return repository.scope.sendMessage(roomId, body)
    }
}
