/*
 * Submits a join request for a discoverable group with the dialog's input text, then reports
 * whether the user joined directly or awaits approval.
 */
package app.ui

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import app.model.DiscoverableGroup
import com.cysara.changliao.UserSearchActivity

class GroupJoinSubmitter(
    private val activity: UserSearchActivity,
    private val room: DiscoverableGroup,
    private val input: EditText,
    private val dialog: AlertDialog,
    private val button: Button,
) : SuspendFunction<Unit> {
    override suspend fun run() {
        activity.repository.requestJoinRoom(room.roomId, input.text.toString()).also { result ->
            result.onSuccess {
                // Any status other than JOINED, including a missing one, is treated as pending
                // review.
                val joined = it["status"] == "JOINED"
                Toast.makeText(activity, if (joined) "已加入该群" else "申请已提交，等待群主或管理员审核", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                activity.onQueryChanged(activity.query)
            }
            result.onFailure {
                // Only failure re-enables the button for a retry; success closes the dialog and
                // reruns the current query.
                button.isEnabled = true
                Toast.makeText(activity, it.message ?: "申请失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
