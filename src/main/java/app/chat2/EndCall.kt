package app.chat2

import app.model.CallEndRequest

/**
 * A null reason is sent as an empty one in the CallEndRequest for endCall on callId.
 */
internal class EndCall(private val service: ChatRepository, private val callId: String, private val reason: String?) { suspend operator fun invoke() = service.scope.endCall(callId, CallEndRequest(reason.orEmpty())) }
