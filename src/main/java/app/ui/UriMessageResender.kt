package app.ui

import android.net.Uri
import app.media3.MediaFiles
import app.media3.prepareMedia
import app.model.AlbumImage
import app.model.MessageItem
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Retries a failed single-media message whose file is still on the device: the file is prepared
 * again, uploaded, and sent under the failed message's event id (with its quote, if any), the same
 * way MediaSender sends an album. The failed row is replaced on success and marked failed again
 * otherwise.
 */
class UriMessageResender(
    private val activity: ChatActivity,
    private val uri: Uri,
    private val failed: MessageItem,
    private val replyTo: MessageItem?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = runCatching {
            val type = if (failed.msgtype == "m.video") "m.video" else "m.image"
            val file = withContext(Dispatchers.IO) { prepareMedia(type, activity, uri) }
            try {
                val mimeType = if (type == "m.video") MediaFiles.resolveMimeType(file, activity, uri)
                else activity.contentResolver.getType(uri) ?: "image/jpeg"
                val name = failed.fileName ?: if (type == "m.video") "video.${file.extension}" else "photo.jpg"
                val part = MultipartBody.Part.createFormData("file", name, file.asRequestBody(mimeType.toMediaType()))
                val upload = activity.repository.uploadMedia(part).getOrThrow()
                val image = AlbumImage(upload.url, null, name, mimeType, file.length())
                activity.repository.sendMediaMessage(activity.roomId, failed.body.orEmpty(), arrayListOf(image), failed.eventId, replyTo).getOrThrow()
            } finally {
                file.delete()
            }
        }
        result.onSuccess { activity.adapter.replaceMessage(failed.eventId, it.message) }
        result.onFailure {
            activity.adapter.markFailed(failed.eventId)
            activity.showSendError(it.message)
        }
    }
}
