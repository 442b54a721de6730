package app.ui

import android.net.Uri
import android.widget.Toast
import app.media3.prepareMedia
import com.cysara.changliao.IdentityActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Submits the identity form: both ID photos are uploaded (front first), then the name, the ID
 * number and the two URLs are sent for review. Any failure stops the submission with a toast.
 */
class SubmitIdentityTask(
    private val activity: IdentityActivity,
    private val frontUri: Uri,
    private val backUri: Uri,
    private val realName: String,
    private val idCard: String,
) {
    suspend fun run() {
        runCatching {
            val front = upload(frontUri, "front.jpg")
            val back = upload(backUri, "back.jpg")
            activity.repository.submitIdentity(realName, idCard, front, back)
        }.onSuccess {
            Toast.makeText(activity, "提交成功，请等待管理员审核", Toast.LENGTH_SHORT).show()
            activity.recreate()
        }.onFailure {
            Toast.makeText(activity, it.message ?: "提交失败", Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun upload(uri: Uri, name: String): String {
        val file = withContext(Dispatchers.IO) { prepareMedia("m.image", activity, uri) }
        try {
            val part = MultipartBody.Part.createFormData("file", name, file.asRequestBody("image/jpeg".toMediaTypeOrNull()))
            return activity.repository.uploadMedia(part).getOrThrow().url
        } finally {
            file.delete()
        }
    }
}
