/*
 * Prepares a picked media Uri for upload according to its message type. Images are downsampled and
 * re-encoded as JPEG no larger than 2048 px on the longer side. Videos go through
 * MediaFiles.prepareVideo. GIF, audio and unknown types are copied to a cache temp file with a
 * fixed extension. Only video preparation logs its byte size and elapsed time.
 */
package app.media3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import java.io.File

internal suspend fun prepareMedia(type: String, context: Context, uri: Uri): File {
    val start = SystemClock.elapsedRealtime()
    val prepared = when (type) {
        "m.image" -> {
            // This first pass reads only the dimensions, not the pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sampleSize = 1
            // Doubles the sample size until both sides fit: a 5000x3000 image gives 2500x1500 at 2
            // and 1250x750 at 4, so the sample size is 4.
            while ((bounds.outWidth / sampleSize) > 2048 || (bounds.outHeight / sampleSize) > 2048) {
                sampleSize *= 2
            }
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bitmap = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, decodeOptions)
            } ?: error("无法读取图片")
            // Sampling moves only in power-of-two steps, so this exact scale still caps the longer
            // side at 2048; a bitmap already within the limit gets scale 1 and is not resized.
            val scale = minOf(1f, 2048f / maxOf(bitmap.width, bitmap.height))
            val scaled = if (scale < 1f) {
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a new bitmap was made.
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true
                ).also { if (it !== bitmap) bitmap.recycle() }
            } else bitmap
            val file = File.createTempFile("image_compressed_", ".jpg", context.cacheDir)
            // Encodes at JPEG quality 88; check throws if compress reports failure.
            file.outputStream().buffered().use { stream ->
                check(scaled.compress(Bitmap.CompressFormat.JPEG, 88, stream)) { "图片压缩失败" }
            }
            // Released only after the file is written, because compress still reads it.
            scaled.recycle()
            file
        }
        "m.gif" -> MediaFiles.copyToTempFile(context, uri, "gif")
        "m.video" -> MediaFiles.prepareVideo(context, uri)
        "m.audio" -> MediaFiles.copyToTempFile(context, uri, "m4a")
        else -> MediaFiles.copyToTempFile(context, uri, "bin")
    }
    if (type == "m.video") {
        Log.d("MediaUpload", "prepare bytes=${prepared.length()} ms=${SystemClock.elapsedRealtime() - start}")
    }
    return prepared
}
