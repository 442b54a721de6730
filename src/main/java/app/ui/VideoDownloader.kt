/*
 * Downloads a video URL into the shared MediaStore video collection, doing blocking network and
 * file I/O on the calling thread. On Q and later the entry is inserted as pending under a relative
 * path and published only after the copy completes. Any failure after insertion deletes the entry
 * and rethrows, and the connection is disconnected in every case.
 */
package app.ui

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object VideoDownloader {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope's other children.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Throws(IOException::class)
    fun downloadVideo(context: Context, url: String) {
        val targetUrl = URL(url)
        val connection = targetUrl.openConnection() as HttpURLConnection
        connection.setConnectTimeout(15000)
        connection.setReadTimeout(60000)
        connection.setInstanceFollowRedirects(true)
        connection.setRequestProperty("X-IM-Client-Type", "ANDROID")
        val resolver = context.contentResolver
        var insertedUri: Uri? = null
        try {
            val responseCode = connection.getResponseCode()
            // Redirects are followed first, so only the final status is checked; any code outside
            // 200 to 299, such as 304 or 404, throws.
            if (200 > responseCode || responseCode >= 300) throw IllegalStateException(
                "视频下载失败（" + connection.getResponseCode() + "）"
            )
            val contentType = connection.getContentType()
            // Parameters are stripped, so "video/webm; codecs=vp9" becomes "video/webm" with
            // extension webm; a missing or non-video type falls back to video/mp4.
            val mimeType = contentType?.substringBefore(';')?.takeIf { value ->
                value.startsWith("video/")
            } ?: "video/mp4"
            val extension = when (mimeType) {
                "video/quicktime" -> "mov"
                "video/webm" -> "webm"
                else -> "mp4"
            }
            val values = ContentValues()
            values.put("_display_name", "IM-" + System.currentTimeMillis() + "." + extension)
            values.put("mime_type", mimeType)
            // is_pending hides the entry from other apps until it is cleared after the copy below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put("relative_path", "Movies/即时通讯")
                values.put("is_pending", 1)
            }
            val itemUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("无法创建视频文件")
            insertedUri = itemUri
            val output = resolver.openOutputStream(itemUri)
                ?: throw IllegalStateException("无法写入视频")
            output.use { stream ->
                connection.getInputStream().use { input -> input.copyTo(stream) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put("is_pending", 0)
                resolver.update(itemUri, values, null, null)
            }
        } catch (exception: Throwable) {
            // Remove the half-written media entry before rethrowing
            insertedUri?.let { u -> resolver.delete(u, null, null) }
            throw exception
        } finally {
            connection.disconnect()
        }
    }
}
