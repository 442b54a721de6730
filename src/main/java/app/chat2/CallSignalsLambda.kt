package app.chat2

class CallSignalsLambda(
    private val since: Long,
    private val repository: ChatRepository,
    private val callId: String
) : suspend () -> Any? {
    /**
     * Loads the call's signals, passing since through unchanged.
     */
    override suspend fun invoke(): Any? = repository.scope.getCallSignals(callId, since)
}
