/*
 * Creates a group from groupName and the current selection, then opens the new room's chat and
 * finishes this screen. On failure it re-enables the create button and shows the error or a fixed
 * fallback text.
 */
package app.ui

import android.widget.Toast
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.CreateGroupActivity

class CreateGroupLambda(
    private val activity: CreateGroupActivity,
    private val groupName: String,
) {
    suspend fun run() {
        // toList copies the selection, so checkbox changes during the request do not alter what is
        // sent.
        activity.repository.createGroup(groupName, activity.selectedIds.toList()).onSuccess { result ->
            activity.startActivity(
                ChatActivity.getCallingIntent(activity, result.roomId, groupName, 0, null),
            )
            activity.finish()
        }.onFailure { error ->
            activity.createButton.isEnabled = true
            Toast.makeText(
                activity,
                error.message ?: "\u521b\u5efa\u7fa4\u804a\u5931\u8d25",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
