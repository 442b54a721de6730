package app.chat2

import app.model.CallAnswerRequest

class AnswerCallLambda(
    private val repository: ChatRepository,
    private val callId: String,
    private val answerSdp: String,
    private val calleeKey: String,
) {
    /**
     * Answers a call, sending answerSdp and calleeKey together in one CallAnswerRequest.
     */
    suspend operator fun invoke() = repository.api.answerCall(
        callId = callId,
        request = CallAnswerRequest(answer = answerSdp, calleeKey = calleeKey),
    )
}
