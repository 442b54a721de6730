/*
 * Saves the nickname together with the given avatar URL while the spinner shows; on success it
 * sets result -1 (RESULT_OK) and closes through finishAfterSave, and on failure it hides the
 * spinner and toasts the error message or a fallback text.
 */
package app.ui

import android.view.View
import android.widget.Toast
import com.cysara.changliao.AccountCenterActivity

suspend fun updateNickname(
    activity: AccountCenterActivity,
    nickname: String,
    avatarUrl: String
) {
    activity.progressBar.visibility = View.VISIBLE
    val result = activity.repository.updateProfile(nickname, avatarUrl)
    if (result.isSuccess) {
        Toast.makeText(activity, "\u6635\u79f0\u5df2\u66f4\u65b0", Toast.LENGTH_SHORT).show()
        activity.setResult(-1)
        activity.finishAfterSave()
    }
    result.exceptionOrNull()?.let { throwable ->
        activity.progressBar.visibility = View.GONE
        Toast.makeText(activity, throwable.message ?: "\u4fdd\u5b58\u5931\u8d25", Toast.LENGTH_SHORT).show()
    }
}
