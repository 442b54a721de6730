/*
 * Uploads each picked image or video in turn, collects the results as AlbumImage entries, then
 * sends them with the composer text as one media message replying to replyTo. All of this runs
 * inside runCatching, so a failure on any Uri stops the loop and nothing is sent. On success, the
 * chat row keyed by textMessage.eventId is replaced with the returned message and the composer is
 * reset. On failure, that row is marked failed and the error is shown.
 */
package app.ui

import android.net.Uri
import app.media3.MediaFiles
import app.media3.prepareMedia
import app.model.AlbumImage
import app.model.MessageItem
import okhttp3.MultipartBody
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody

class MediaSender(
    private val uris: ArrayList<Uri>,
    private val activity: ChatActivity,
    private val textMessage: MessageItem,
    private val replyTo: MessageItem
) {
    suspend fun send() {
        val result = runCatching {
            val images = ArrayList<AlbumImage>(uris.size)
            uris.forEach { uri ->
                val mimeType = activity.contentResolver.getType(uri) ?: "image/jpeg"
                val type = if (mimeType.startsWith("video/")) "m.video" else "m.image"
                // Preparation runs on the IO dispatcher and yields the local file that the upload
                // body reads from.
                val file = withContext(Dispatchers.IO) { prepareMedia(type, activity, uri) }
                val uploadMimeType = if (type == "m.video") {
                    // Videos take their MIME type from the prepared file; images keep the
                    // resolver's type.
                    MediaFiles.resolveMimeType(file, context = activity, uri = uri)
                } else {
                    mimeType
                }
                val uploadName = if (type == "m.video") {
                    "video_${System.currentTimeMillis()}.${file.extension}"
                } else {
                    "photo_${System.currentTimeMillis()}.jpg"
                }
                val requestBody = file.asRequestBody(uploadMimeType.toMediaType())
                val multipartBody = MultipartBody.Part.createFormData("file", uploadName, requestBody)
                // The prepared temporary file is removed whether or not the upload succeeds
                try {
                    val (upload, thumbnailUrl) = activity.uploadProtectedVideo(type == "m.video", file, multipartBody)
                    images += AlbumImage(
                        mediaUrl = upload.url,
                        thumbnailUrl = thumbnailUrl,
                        fileName = if (type == "m.video") "video.${file.extension}" else "photo.jpg",
                        mimeType = uploadMimeType,
                        fileSize = file.length()
                    )
                } finally {
                    file.delete()
                }
            }
            // A null or blank body is sent as an empty string. getOrThrow turns a failed Result
            // into an exception that the surrounding runCatching catches.
            activity.repository.sendMediaMessage(activity.roomId, textMessage.body?.takeIf(String::isNotBlank).orEmpty(), images, textMessage.eventId, replyTo).getOrThrow()
        }
        if (result.isSuccess) {
            val response = result.getOrThrow()
            activity.adapter.replaceMessage(textMessage.eventId, response.message)
            activity.resetComposer()
        }
        result.exceptionOrNull()?.let {
            activity.adapter.markFailed(textMessage.eventId)
            activity.showSendError(it.message)
        }
    }
}
