/*
 * Re-encodes a video Uri into a temporary MP4 in the cache directory as H.264 video and AAC audio
 * at requested bitrates, by running a Media3 Transformer inside a cancellable coroutine.
 * CompressionCallback resumes the coroutine with the file or with the error. Cancelling the
 * coroutine stops the export and deletes the file.
 */
package app.media3

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File

object VideoCompressor {

    /**
     * Compresses a video to 2Mbps H.264 video and 96kbps AAC audio.
     */
    suspend fun compressVideo(context: Context, uri: Uri): File = suspendCancellableCoroutine { continuation ->
        val outputFile = File.createTempFile("video_compressed_", ".mp4", context.cacheDir)
        // createTempFile leaves an empty file behind; remove it so the export writes a fresh output.
        outputFile.delete()

        // 2Mbps video / 96kbps audio
        val videoEncoderSettings = DefaultEncoderFactory.Builder(context)
            .setEnableFallback(true)
            .setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder()
                .setBitrate(2_000_000) // 2Mbps (2 Million bits/sec)
                .build()
            )
            .setRequestedAudioEncoderSettings(AudioEncoderSettings.Builder()
                .setBitrate(96_000) // 96kbps audio bitrate
                .build()
            )
            .build()

        // Fallback lets the factory held in videoEncoderSettings substitute settings the device
        // encoder supports, so the bitrates are only requests; at 2 Mbps plus 96 kbps, a 60 s clip
        // comes to about 15.7 MB.
        val transformer = Transformer.Builder(context)
            .setEncoderFactory(videoEncoderSettings)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .addListener(CompressionCallback(continuation, outputFile))
            .build()

        // Registered before start, so a cancel at any point during the export stops the
        // transformer and removes the partly written output.
        continuation.invokeOnCancellation {
            transformer.cancel()
            outputFile.delete()
        }

        val editedMediaItem = EditedMediaItem.Builder(MediaItem.fromUri(uri)).build()
        transformer.start(editedMediaItem, outputFile.absolutePath)
    }
}
