/*
 * Fills the user's own QR screen from the server's current-user record: display name, user code,
 * avatar and a QR image encoding a friend-add link that carries the code. Everything runs in one
 * coroutine on the activity's lifecycle scope, so the views are updated on the main thread. Only
 * the bitmap generation is moved to the IO dispatcher.
 */
package app.ui

import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import coil.load
import com.cysara.changliao.MyQrActivity
import com.cysara.changliao.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MyQrActivity.loadFriendQr(repository: ChatRepository, txtName: TextView, txtCode: TextView, imgAvatar: ImageView, imgQrCode: ImageView) {
    lifecycleScope.launch {
        repository.fetchCurrentUser().onSuccess { user ->
            txtName.text = user.displayName?.takeIf { it.isNotBlank() } ?: user.username
            txtCode.text = "用户编码：${user.userCode.orEmpty()}"
            val avatarUrl = user.avatarUrl?.takeIf { it.isNotBlank() }
            if (avatarUrl != null) {
                // Any URL containing "http" is used as is. A relative path such as
                // "/avatars/a.png" has its leading slashes removed and is appended to the base
                // URL.
                val resolvedAvatarUrl = if (avatarUrl.contains("http")) avatarUrl else "${app.api.ApiUrls.baseUrl}${avatarUrl.trimStart('/')}"
                imgAvatar.load(resolvedAvatarUrl) {
                    placeholder(R.drawable.img_2)
                    error(R.drawable.img_2)
                }
            }
            val code = user.userCode.orEmpty()
            // A blank user code stops before the QR step, after the name, code text and avatar
            // have already been set.
            if (code.isBlank()) {
                Toast.makeText(this@loadFriendQr, "用户编码尚未生成", Toast.LENGTH_SHORT).show()
                return@onSuccess
            }
            val payloadStr = "matrix-im://friend/add?userCode=$code"
            // Builds the QR bitmap off the main thread; withContext then resumes on the lifecycle
            // scope's main dispatcher to set the image.
            val bitmap = withContext(Dispatchers.IO) {
               QrCodeHelper.createQrBitmap(this@loadFriendQr, payloadStr)
            }
            imgQrCode.setImageBitmap(bitmap)
        }.onFailure { error ->
            Toast.makeText(this@loadFriendQr, error.message ?: "二维码生成失败", Toast.LENGTH_SHORT).show()
        }
    }
}
