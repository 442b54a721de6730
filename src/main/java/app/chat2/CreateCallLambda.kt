package app.chat2

import app.model.CallCreateRequest

class CreateCallLambda(private val repository: ChatRepository,
                             private val calleeId: Long,
                             private val roomId: String,
                             private val type: String,
                             private val offerSdp: String,
                             private val callerKey: String) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Calls createCall with the callee, room, type, offer and caller key unchanged, returning its
        // result as is.
        return repository.scope.createCall(CallCreateRequest(calleeId = calleeId,
            roomId = roomId,
            type = type,
            offer = offerSdp,
            callerKey = callerKey))
    }
}
