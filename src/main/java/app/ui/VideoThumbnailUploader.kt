/*
 * Uploads a JPEG thumbnail for a video when one is requested, extracting it off the main thread
 * and returning the uploaded URL, or null when no thumbnail is needed or extraction yields none.
 */
package app.ui

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class VideoThumbnailUploader(
    private val needThumbnail: Boolean,
    private val activity: ChatActivity,
    private val videoFile: File,
) {
    suspend fun upload(): String? {
        if (!needThumbnail) return null
        val thumbnail = withContext(Dispatchers.IO) {
            activity.extractThumbnail(videoFile)
        } ?: return null
        return try {
            val part = MultipartBody.Part.createFormData(
                "file",
                "video-thumbnail-${System.currentTimeMillis()}.jpg",
                thumbnail.asRequestBody("image/jpeg".toMediaType()),
            )
            // A failed upload throws here to the caller; the finally block still deletes the
            // temporary thumbnail file.
            activity.repository.uploadMedia(part).getOrThrow().url
        } finally {
            thumbnail.delete()
        }
    }
}
