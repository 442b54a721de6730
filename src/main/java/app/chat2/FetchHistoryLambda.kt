package app.chat2

import app.model.MediaUploadCompleteRequest
import app.model.MediaUploadUrlResponse

class FetchHistoryLambda(
    private val repository: ChatRepository,
    private val session: MediaUploadUrlResponse,
    private val conversationId: String,
    private val messageId: String,
    private val timestamp: Long,
) {
    /**
     * Completes a media upload using the session's key plus the conversation, message and
     * timestamp given at construction.
     */
    suspend operator fun invoke() = repository.api.completeMediaUpload(
        MediaUploadCompleteRequest(
            session.key,
            conversationId,
            messageId,
            timestamp,
        ),
    )
}
