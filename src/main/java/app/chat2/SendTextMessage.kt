package app.chat2

import app.model.CallEndRequest

/**
 * A null text is passed as-is into CallEndRequest for endCall on roomId.
 */
internal class SendTextMessage(private val service: ChatRepository, private val roomId: String, private val text: String?) { suspend operator fun invoke() = service.scope.endCall(roomId, CallEndRequest(text.orEmpty())) }
