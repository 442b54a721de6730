package app.ui

import okhttp3.MultipartBody.Part as D_2
import com.cysara.changliao.ChatActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun ChatActivity.uploadProtectedVideo(
    protectVideo: Boolean,
    cacheFile: File,
    source: D_2,
) = coroutineScope {
    val upload = async { uploadFile(source) }
    val thumbnail = async { uploadVideoThumbnail(protectVideo, cacheFile) }
    val uploaded = upload.await()
    if (protectVideo) {
        withContext(Dispatchers.IO) { storeProtectedLocalMedia(uploaded.url, cacheFile) }
    }
    uploaded to thumbnail.await()
}
