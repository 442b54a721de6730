/*
 * Turns a content Uri into a file in the app cache by copying its stream into a uniquely named
 * temp file. For videos over 50 MiB it also tries compression and keeps whichever of the two files
 * is smaller. Whether compression can run is probed once through the LogSessionId class on API 31
 * and later. The answer is cached in a volatile flag, which is also switched off when compression
 * fails with a LinkageError naming LogSessionId. Extensions are mapped to MIME types separately.
 */
package app.media3

import android.content.Context
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import com.cysara.changliao.ChatActivity
import java.io.File
import java.util.Locale

internal object MediaFiles {
    /**
     * Null means not yet probed; after the first check it holds the cached answer for every later
     * call.
     */
    @Volatile
    private var logSessionSupported: Boolean? = null

    suspend fun prepareVideo(context: Context, uri: Uri): File {
        // Derives the extension from the resolver's MIME type, falling back to mp4 when either the
        // type or its mapping is null.
        val extension = context.contentResolver.getType(uri)
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?: "mp4"
        val source = copyToTempFile(context, uri, extension)
        // 52,428,800 bytes is 50 MiB; files at or under that size are returned without
        // compression.
        if (source.length() <= 52_428_800L) return source
        if (!isLogSessionSupported()) return source
        val compressed = runCatching {
            VideoCompression.compressVideo(context, Uri.fromFile(source))
        }.getOrElse { error ->
            // A LinkageError about LogSessionId means compression is unavailable; keep the original file
            var cause: Throwable? = error
            // Walks the cause chain so that a wrapped LinkageError is still recognised.
            while (cause != null && !(cause is LinkageError && cause.toString().contains("LogSessionId"))) {
                cause = cause.cause
            }
            if (cause != null) {
                logSessionSupported = false
                return source
            }
            // On any other failure the temp copy is removed before rethrowing, so it does not stay
            // in the cache.
            source.delete()
            throw error
        }
        // Keeps the compressed file only if it is non-empty and strictly smaller: a 60 MB source
        // compressed to 20 MB yields the compressed file, while an empty output falls back to the
        // source.
        return if (compressed.length() > 0 && compressed.length() < source.length()) {
            source.delete()
            compressed
        } else {
            compressed.delete()
            source
        }
    }

    private fun isLogSessionSupported(): Boolean {
        logSessionSupported?.let { return it }
        val supported = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Presence of the class is taken as support; a failed lookup counts as unsupported.
            runCatching { Class.forName("android.media.metrics.LogSessionId") }.isSuccess
        } else {
            false
        }
        logSessionSupported = supported
        return supported
    }

    fun copyToTempFile(context: Context, uri: Uri, extension: String): File {
        val file = File.createTempFile("media_prepared_", ".$extension", context.cacheDir)
        // If openInputStream returns null, error() throws IllegalStateException instead of
        // returning an empty file.
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().buffered().use { output -> input.copyTo(output) }
        } ?: error("无法读取媒体文件")
        return file
    }

    /**
     * Known extensions map to fixed types; otherwise the resolver's type for the original Uri is
     * used, then video/mp4.
     */
    fun resolveMimeType(prepared: File, context: ChatActivity, uri: Uri): String =
        when (prepared.extension.lowercase(Locale.ROOT)) {
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            "webm" -> "video/webm"
            "mkv" -> "video/x-matroska"
            "avi" -> "video/x-msvideo"
            "3gp", "3gpp" -> "video/3gpp"
            else -> context.contentResolver.getType(uri) ?: "video/mp4"
        }
}
