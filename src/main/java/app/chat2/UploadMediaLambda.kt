package app.chat2

import okhttp3.MultipartBody

class UploadMediaLambda(
    private val part: MultipartBody.Part,
    private val repository: ChatRepository,
) {
    /**
     * Passes the part to repository.uploadMedia and returns its result unchanged.
     */
    suspend operator fun invoke() = repository.uploadMedia(part)
}
