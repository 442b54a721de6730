/*
 * Pulls one frame from a local video file and saves it as a JPEG temporary file in the activity's
 * cache directory. On newer Android versions the frame comes from VideoFrameExtractor; on older
 * ones it is the sync frame nearest to 0.1 s. runCatching turns every exception, along with a
 * missing frame or an empty output file, into a null result.
 */
package app.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import com.cysara.changliao.ChatActivity
import java.io.File
import java.io.FileOutputStream

fun ChatActivity.extractThumbnail(videoFile: File): File? {
    return runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoFile.absolutePath)
            // 100_000 microseconds is 0.1 s, and only the branch below O_MR1 uses it.
            val frameTimeUs = 100_000L
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                VideoFrameExtractor.extractFrame(retriever)
            } else {
               retriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } ?: return@runCatching null
            val thumb = File.createTempFile("video_thumbnail_", ".jpg", cacheDir)
            // If compression throws, the partial file is deleted before the error is rethrown, and
            // runCatching then returns null.
            try {
                FileOutputStream(thumb).use { out ->
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 78, out)
                }
            } catch (e: Throwable) {
                thumb.delete()
                throw e
            }
            bitmap.recycle()
            // An empty output file is treated as a failure and removed.
            thumb.takeIf { it.length() > 0L } ?: run { thumb.delete(); null }
        } finally {
            // Releases the retriever on every path, whether the method succeeds, returns early or
            // throws.
            retriever.release()
        }
    }.getOrNull()
}
