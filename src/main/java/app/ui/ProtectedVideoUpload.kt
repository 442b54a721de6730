/*
 * Uploads a video and its thumbnail concurrently in a child scope. It returns the upload result
 * paired with the thumbnail result.
 */
package app.ui

import com.cysara.changliao.ChatActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody

suspend fun ChatActivity.uploadProtectedVideo(
    protectVideo: Boolean,
    cacheFile: File,
    source: MultipartBody.Part,
) = coroutineScope {
    val upload = async { uploadFile(source) }
    val thumbnail = async { uploadVideoThumbnail(protectVideo, cacheFile) }
    val uploaded = upload.await()
    // Storing the protected copy waits for the upload's URL but overlaps the thumbnail upload that
    // may still be running.
    if (protectVideo) {
        withContext(Dispatchers.IO) { storeProtectedLocalMedia(uploaded.url, cacheFile) }
    }
    uploaded to thumbnail.await()
}
