/*
 * Downloads an image over HTTP and writes it into the shared image collection. saveImage first
 * checks the legacy storage permission on Android 9 and below; if it is missing, it asks for it or
 * points to settings, then stops. Otherwise it launches on a shared main-thread scope, runs the
 * blocking saveImageToAlbum on the IO dispatcher and reports the outcome with toasts.
 * saveImageToAlbum blocks on network and disk, so direct callers must keep it off the main thread.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object ImageSaver {
    /**
     * SupervisorJob keeps one failed save from cancelling the scope for later saves, and nothing
     * here cancels the scope, so a save outlives the screen that started it.
     */
    private val imageScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun saveImage(context: Context, imageUrl: String) {
        // On API levels above P the permission check is skipped entirely.
        val needsLegacyWritePermission =
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ) != PackageManager.PERMISSION_GRANTED
        if (needsLegacyWritePermission) {
            if (context is Activity) {
                ActivityCompat.requestPermissions(
                    context,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    2048,
                )
                Toast.makeText(context, "请允许存储权限后再次保存", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "请在系统设置中允许存储权限", Toast.LENGTH_SHORT).show()
            }
            // No save is attempted after asking, so the user has to trigger it again once the
            // permission is granted.
            return
        }

        Toast.makeText(context, "正在保存图片…", Toast.LENGTH_SHORT).show()
        imageScope.launch {
            // runCatching turns any failure of the IO work, including the error() calls, into a
            // toast with the exception message instead of a crash.
            runCatching { withContext(Dispatchers.IO) { saveImageToAlbum(context, imageUrl) } }
                .onSuccess { Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show() }
                .onFailure { Toast.makeText(context, "保存失败：${it.message}", Toast.LENGTH_SHORT).show() }
        }
    }

    @Throws(IOException::class)
    fun saveImageToAlbum(context: Context, imageUrl: String) {
        val connection = URL(imageUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("X-IM-Client-Type", "ANDROID")
        try {
            // Any non-2xx status, such as 404, aborts before the body is read.
            if (connection.responseCode !in 200..299) {
                error("图片下载失败（${connection.responseCode}）")
            }
            val bytes = connection.inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) error("图片内容为空")
            // Parameters such as "; charset=..." are cut off, and non-image types such as
            // text/html are discarded.
            val contentType = connection.contentType
                ?.substringBefore(';')
                ?.takeIf { it.startsWith("image/") }
            // Without an image content type, the type is guessed from the URL's extension
            val urlPath = imageUrl.substringBefore('?')
            // The extension match is case-sensitive and ignores the query string, so
            // "/a/pic.png?x=1" gives image/png but "/a/pic.PNG" falls through to image/jpeg.
            val mimeType = contentType ?: when {
                urlPath.endsWith(".png") -> "image/png"
                urlPath.endsWith(".gif") -> "image/gif"
                urlPath.endsWith(".webp") -> "image/webp"
                else -> "image/jpeg"
            }
            // Any MIME type not listed, including image/jpeg or a server-sent image/bmp, gets a
            // .jpg file name.
            val extension = when (mimeType) {
                "image/png" -> "png"
                "image/gif" -> "gif"
                "image/webp" -> "webp"
                else -> "jpg"
            }
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "IM-${System.currentTimeMillis()}.$extension")
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/即时通讯")
                    // On Android 10 and above the entry stays pending, hidden from other apps,
                    // until the bytes are written and the flag is cleared below.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("无法创建相册文件")
            try {
                // A null output stream raises an error, which the catch below turns into deleting
                // the entry.
                resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("无法写入图片")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                }
            } catch (t: Throwable) {
                // Removes the half-written entry from the gallery
                resolver.delete(uri, null, null)
                throw t
            }
        } finally {
            // Disconnect runs on every path, whether the save succeeded or threw.
            connection.disconnect()
        }
    }
}
