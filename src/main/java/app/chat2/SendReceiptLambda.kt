package app.chat2

import app.model.CallCreateRequest

class SendReceiptLambda(private val repository: ChatRepository,
                             private val eventPts: Long,
                             private val accountKey: String,
                             private val roomId: String,
                             private val eventId: String,
                             private val body: String) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Calls createCall with eventPts and the event's ids and body unchanged, returning its
        // result as is.
        return repository.scope.createCall(CallCreateRequest(calleeId = eventPts,
            roomId = accountKey,
            type = roomId,
            offer = eventId,
            callerKey = body))
    }
}
