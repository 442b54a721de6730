package app.chat2

import app.model.MediaUploadUrlRequest

class UploadUrlLambda(
    private val repository: ChatRepository,
    private val name: String,
    private val contentType: String,
    private val size: Long,
) {
    /**
     * Requests a media upload URL; size is sent as the request's third field.
     */
    suspend operator fun invoke() = repository.api.requestMediaUploadUrl(
        MediaUploadUrlRequest(
            name,
            contentType,
            size,
        ),
    )
}
