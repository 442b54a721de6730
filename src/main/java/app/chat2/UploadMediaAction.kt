package app.chat2

import okhttp3.MultipartBody

/**
 * Only uploads the part and returns the uploadMedia result unchanged.
 */
internal class UploadMediaAction(private val service: ChatRepository, private val part: MultipartBody.Part) { suspend operator fun invoke() = service.uploadMedia(part) }
