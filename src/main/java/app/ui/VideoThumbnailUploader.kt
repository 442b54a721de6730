package app.ui

import B4.B_2
import B4.J_2
import B4.c_2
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
        // Null means no thumbnail, either because none was requested or because extraction failed.
        if (!needThumbnail) return null
        val thumbnail = withContext(Dispatchers.IO) {
            extractVideoThumbnail(videoFile, activity)
        } ?: return null
        return try {
            val requestBody = c_2.d(
                "video-thumbnail-${System.currentTimeMillis()}.jpg",
                J_2(B_2.b("image/jpeg"), thumbnail, 0),
            )
            activity.repository.uploadMedia(requestBody).getOrThrow().url
        } finally {
            thumbnail.delete()
        }
    }
}
