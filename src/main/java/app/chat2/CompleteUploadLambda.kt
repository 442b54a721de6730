package app.chat2

import app.model.MediaUploadCompleteRequest
import app.model.MediaUploadUrlResponse

class CompleteUploadLambda(
    private val repository: ChatRepository,
    private val target: MediaUploadUrlResponse,
    private val name: String,
    private val contentType: String,
    private val size: Long,
) {
    /**
     * Completes a media upload using the target's key plus the name, content type and
     * size given at construction.
     */
    suspend operator fun invoke() = repository.api.completeMediaUpload(
        MediaUploadCompleteRequest(
            target.key,
            name,
            contentType,
            size,
        ),
    )
}
