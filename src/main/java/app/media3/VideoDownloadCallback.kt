/*
 * Receives the HTTP response for one downloadVideo request and streams the body into a ".part"
 * file next to the final video path. While bytes arrive, it stores the latest percentage in the
 * shared download state and posts it to every listener. Once the stream ends it checks the length
 * and moves the file into place. On every outcome it finishes through VideoCache.notifyCallbacks,
 * with the saved file or with null.
 */
package app.media3

import android.content.Context
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class VideoDownloadCallback(
    private val context: Context,
    private val url: String,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        VideoCache.notifyCallbacks(null, url)
    }

    /**
     * Runs on an OkHttp thread; response.use closes the body on every return.
     */
    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                VideoCache.notifyCallbacks(null, url)
                return
            }
            val body = response.body
            if (body == null) {
                VideoCache.notifyCallbacks(null, url)
                return
            }
            val finalFile = VideoCache.videoFile(context, url)
            finalFile.parentFile?.mkdirs()
            // Download into a ".part" file first and move it into place once complete
            val tempFile = File(finalFile.parentFile, "${finalFile.name}.part")
            val savedFile = runCatching {
                val contentLength = body.contentLength()
                var totalRead = 0L
                // -2 matches no real value, so the first chunk always reports, even when the
                // length is unknown (-1).
                var lastProgress = -2
                body.source().inputStream().use { input ->
                    FileOutputStream(tempFile).use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            if (count == 0) continue
                            output.write(buffer, 0, count)
                            totalRead += count
                            // With contentLength 1000 and 250 bytes read this gives 25; progress
                            // is only posted when the percentage changes.
                            val progress = if (contentLength > 0) {
                                ((totalRead * 100L) / contentLength).toInt().coerceIn(0, 100)
                            } else {
                                -1
                            }
                            if (progress != lastProgress) {
                                // Listeners are copied under the lock and called outside it, so
                                // new joiners don't disturb the loop.
                                val listeners = synchronized(VideoCache.lock) {
                                    VideoCache.pendingDownloads[url]?.let { state ->
                                        state.progress = progress
                                        state.listeners.toList()
                                    } ?: emptyList()
                                }
                                VideoCache.mainHandler.post { listeners.forEach { it.onProgress(progress) } }
                                lastProgress = progress
                            }
                        }
                    }
                }
                // A body shorter or longer than its declared length throws here, and runCatching
                // turns that into null.
                require(contentLength < 0 || totalRead == contentLength)
                require(tempFile.length() > 0L)
                // If the rename fails, the file is copied over and the temp file removed.
                if (!tempFile.renameTo(finalFile)) {
                    tempFile.copyTo(finalFile, overwrite = true)
                    tempFile.delete()
                }
                finalFile
            }.getOrNull()
            // Any failure leaves no partial file behind.
            if (savedFile == null) {
                tempFile.delete()
            }
            VideoCache.notifyCallbacks(savedFile, url)
        }
    }
}
