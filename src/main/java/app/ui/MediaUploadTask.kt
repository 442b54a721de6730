/*
 * Uploads media picked by URI for a meeting and returns the URL the server gives back. The content
 * is first copied into a temp file in the cache directory, with a 100 MB cap enforced while
 * copying. It is then sent as a multipart part named "file". The temp file is deleted in
 * `finally`, whether the copy or the upload succeeds or throws.
 */
package app.ui

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class MediaUploadTask(private val window: MeetingWindow, private val uri: Uri) {
    suspend fun run(): String {
        val context = window.appContext
        // Falls back to a generic binary type when the resolver knows no MIME type.
        val mediaType = context.contentResolver.getType(uri) ?: "application/octet-stream"
        val tempFile = File.createTempFile("meeting-media-", ".upload", context.cacheDir)
        try {
            // A null stream from the resolver becomes an `IllegalArgumentException` through the
            // elvis below.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var bytesRead: Int
                    var total = 0L
                    // `read` returns -1 at end of stream, which ends the loop.
                    while (input.read(buffer).also { bytesRead = it } >= 0) {
                        total += bytesRead
                        // The check runs before writing, so the chunk that crosses the limit is
                        // never written. 100 MB is 104,857,600 bytes, exactly 1,600 full 64 KiB
                        // chunks; a file of exactly that size passes.
                        if (total > 100L * 1024L * 1024L) {
                            throw IllegalArgumentException("文件不能超过 100MB")
                        }
                        output.write(buffer, 0, bytesRead)
                    }
                }
            } ?: throw IllegalArgumentException("无法读取文件")

            // An unparsable type gives null, and the body is then sent without a content type.
            val mediaTypeObject = mediaType.toMediaTypeOrNull()
            val part = MultipartBody.Part.createFormData(
                "file",
                "meeting-media",
                tempFile.asRequestBody(mediaTypeObject),
            )
            // `getOrThrow` rethrows an upload failure to the caller.
            return window.repository.uploadMedia(part).getOrThrow().url
        } finally {
            tempFile.delete()
        }
    }
}
