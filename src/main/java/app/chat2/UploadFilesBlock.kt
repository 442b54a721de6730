package app.chat2

import app.model.MediaUploadResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import okhttp3.MultipartBody

/**
 * Uploads a file and its thumbnail side by side; returns the file's upload and the thumbnail's
 * address. A failed file upload fails the whole step; a failed thumbnail only leaves it out.
 */
class UploadFilesBlock(
    private val repository: ChatRepository,
    private val source: MultipartBody.Part,
    private val thumbnailSource: MultipartBody.Part?,
) : suspend (CoroutineScope) -> Pair<MediaUploadResponse, String?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<MediaUploadResponse, String?> {
        val thumbnail = thumbnailSource?.let { part -> scope.async { repository.uploadMedia(part).getOrNull()?.url } }
        val upload = repository.uploadMedia(source).getOrThrow()
        return upload to thumbnail?.await()
    }
}
