package app.chat2

import app.model.MediaUploadCompleteRequest
import app.model.MediaUploadUrlResponse

class CompleteUploadLambda(
    private val repository: ChatRepository,
    private val session: MediaUploadUrlResponse,
    private val name: String,
    private val contentType: String,
    private val size: Long,
) {
    /**
     * Completes a media upload using the session's key plus the name, content type and
     * size given at construction.
     */
    suspend operator fun invoke() = repository.api.completeMediaUpload(
        MediaUploadCompleteRequest(
            session.key,
            name,
            contentType,
            size,
        ),
    )
}
