package app.chat2

import app.model.CallAnswerRequest

class AnswerCallLambda(
    private val repository: ChatRepository,
    private val callId: String,
    private val firstCode: String,
    private val secondCode: String,
) {
    /**
     * Answers a call, sending firstCode and secondCode together in one CallAnswerRequest.
     */
    suspend operator fun invoke() = repository.api.answerCall(
        callId = callId,
        request = CallAnswerRequest(answer = firstCode, calleeKey = secondCode),
    )
}
