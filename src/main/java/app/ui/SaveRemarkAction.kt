/*
 * Saves the text of the edit field as the remark for the shown user and reports the result in a
 * toast.
 */
package app.ui

import android.widget.EditText
import android.widget.Toast
import com.cysara.changliao.UserDetailActivity

internal class SaveRemarkAction(
    private val activity: UserDetailActivity,
    private val editText: EditText,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val userId = activity.userId
        // Read at call time and sent as is, including an empty string.
        val note = editText.text.toString()
        val result = activity.repository.saveRemark(userId, note)
        result.onSuccess {
            Toast.makeText(activity, "备注已保存", Toast.LENGTH_SHORT).show()
        }.onFailure { err ->
            Toast.makeText(activity, err.message ?: "保存失败", Toast.LENGTH_SHORT).show()
        }
    }
}
