/*
 * Uploads each picked image or video in turn and then sends them all as one album message through
 * the activity's repository. Each uri is classified by MIME type, prepared as a file on the IO
 * dispatcher, wrapped as a multipart part and uploaded. The results collect into AlbumImage
 * entries in pick order. Any failure in the loop or in the send aborts the whole album, and the
 * placeholder message is then marked failed instead of being replaced.
 */
package app.ui

import android.net.Uri
import app.media3.MediaFiles
import app.media3.prepareMedia
import app.model.AlbumImage
import app.model.MessageItem
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.io.File

class MediaSendCoroutine(
    private val activity: ChatActivity,
    private val albumName: String,
    private val messageId: String,
    private val uriList: ArrayList<Uri>,
    private val reply: MessageItem?,
) {
    suspend fun run(scope: CoroutineScope) {
        val result = runCatching {
            val albumImages: ArrayList<AlbumImage> = arrayListOf()
            for (uri in uriList) {
                // A uri whose type the resolver cannot report is treated as a JPEG image.
                val contentType: String = activity.contentResolver.getType(uri) ?: "image/jpeg"
                val suffix = when {
                    contentType.equals("image/gif", ignoreCase = true) -> "m.gif"
                    contentType.startsWith("video/") -> "m.video"
                    else -> "m.image"
                }
                val file: File = withContext(Dispatchers.IO) {
                    prepareMedia(suffix, activity, uri)
                }
                // Videos take the MIME type resolved from the prepared file. GIFs and other images
                // keep the type the resolver reported.
                val mime = if ("m.video" == suffix) MediaFiles.resolveMimeType(file, activity, uri) else contentType
                val filename = if ("m.video" == suffix) "video_" + System.currentTimeMillis() + "." + file.extension else "photo_" + System.currentTimeMillis() + ".jpg"
                val part = mime.toMediaType().let { mediaType ->
                    val fileBody = file.asRequestBody(mediaType)
                    MultipartBody.Part.createFormData("file", filename, fileBody)
                }
                // The prepared temporary file is removed whether the upload succeeds or fails
                try {
                    val (uploaded, thumbUrl) = coroutineScope {
                        activity.uploadProtectedVideo("m.video" == suffix, file, part)
                    }
                    // The id for a video keeps the prepared file's extension, so clip.mp4 gives
                    // video.mp4. Every non-video upload is labelled photo.jpg.
                    val sendId = if ("m.video" == suffix) "video." + file.extension else "photo.jpg"
                    // The file length is read here, before the finally block deletes the file.
                    albumImages.add(AlbumImage(uploaded.url, thumbUrl, sendId, mime, file.length()))
                } finally {
                    file.delete()
                }
            }
            val title = if (albumName.isBlank()) "相册" else albumName
            // getOrThrow turns a failed send into an exception, so runCatching routes it to
            // onFailure along with upload errors.
            activity.repository.sendAlbum(activity.conversationId, title, albumImages, messageId, reply).getOrThrow()
        }
        result.onSuccess { sent ->
            activity.adapter.replaceMessage(messageId, sent.message)
            ChatActivity.onMessageSent(activity)
        }
        result.onFailure {
            activity.adapter.markFailed(messageId)
            // The reply target, when given, is put back so the send can be retried.
            if (reply != null) ChatActivity.restoreMessage(activity, reply)
            ChatActivity.showError(activity, it.message)
        }
    }
}
