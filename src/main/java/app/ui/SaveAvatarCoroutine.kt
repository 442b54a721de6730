/*
 * Runs LetterAvatarSaver with the profile name on the IO dispatcher, then back in the caller's
 * context shows a success toast or the failure's message, with fallback text when that message is
 * null.
 */
package app.ui

import android.widget.Toast
import com.cysara.changliao.ProfileActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveAvatar(activity: ProfileActivity) {
    val name = activity.profileName.text.toString()
    val result = withContext(Dispatchers.IO) { LetterAvatarSaver(activity, name).save(this) }
    if (result.isSuccess) {
        Toast.makeText(activity, "头像已保存到相册", Toast.LENGTH_SHORT).show()
    }
    result.exceptionOrNull()?.let {
        Toast.makeText(activity, it.message ?: "保存失败", Toast.LENGTH_SHORT).show()
    }
}
