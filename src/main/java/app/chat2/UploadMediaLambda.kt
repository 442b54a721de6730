package app.chat2

import okhttp3.MultipartBody

class UploadMediaLambda(
    private val task: MultipartBody.Part,
    private val repository: ChatRepository,
) {
    /**
     * Passes the task callback to repository.uploadMedia and returns its result unchanged.
     */
    suspend operator fun invoke() = repository.uploadMedia(task)
}
