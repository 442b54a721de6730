/*
 * Uploads a GIF the user picked as a multipart file and, on success, reloads and shows the chat's
 * GIF panel. The uri is first copied to a temp file on the IO dispatcher and uploaded under a
 * timestamped name. The temp file is deleted whether or not the upload succeeds. Failures other
 * than cancellation are passed to showError.
 */
package app.ui

import android.net.Uri
import android.widget.Toast
import com.cysara.changliao.ChatActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class ChatGifSender(
    private val activity: ChatActivity,
    private val uri: Uri
) {
    suspend fun send() {
        runCatching {
            val file = withContext(Dispatchers.IO) { activity.copyUriToTemp("m.gif", uri) }
            try {
                val fileName = "animation_${System.currentTimeMillis()}.gif"
                val requestBody = file.asRequestBody("image/gif".toMediaTypeOrNull())
                // getOrThrow turns a failed Result into an exception, so runCatching routes it to
                // onFailure after the finally block runs.
                activity.repository.uploadGif(
                    MultipartBody.Part.createFormData("file", fileName, requestBody),
                    fileName
                ).getOrThrow()
            } finally {
                file.delete()
            }
        }.fold(
            onSuccess = {
                activity.loadGifPanel()
                activity.setGifPanelVisible(true)
                Toast.makeText(activity, "已添加到 GIF 面板", Toast.LENGTH_SHORT).show()
            },
            // Cancellation (the screen closing) ends the coroutine instead of showing an error.
            onFailure = { if (it is CancellationException) throw it else activity.showError(it.message) }
        )
    }
}
