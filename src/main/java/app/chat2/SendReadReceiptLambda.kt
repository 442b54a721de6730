package app.chat2

import app.model.MediaUploadUrlRequest

class SendReadReceiptLambda(
    private val repository: ChatRepository,
    private val sessionKey: String,
    private val conversationId: String,
    private val readTime: Long,
) {
    /**
     * Requests a media upload URL; readTime is sent as the request's third field.
     */
    suspend operator fun invoke() = repository.api.requestMediaUploadUrl(
        MediaUploadUrlRequest(
            sessionKey,
            conversationId,
            readTime,
        ),
    )
}
