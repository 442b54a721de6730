/*
 * Asks the repository to make target the owner of the panel's room. On success the activity
 * finishes with RESULT_OK.
 */
package app.ui

import android.app.Activity
import android.widget.Toast
import app.model.RoomProfileMember

class TransferOwnerAction(
    private val panel: GroupManagePanel,
    private val target: RoomProfileMember,
) {
    suspend fun run() {
        panel.repository
            .transferOwner(panel.roomId, target.username)
            .onSuccess {
                Toast.makeText(panel.activity, "群主已转让", Toast.LENGTH_SHORT).show()
                panel.activity.setResult(Activity.RESULT_OK)
                panel.activity.finish()
            }
            .onFailure { error ->
                panel.muteAllPending = false
                Toast.makeText(
                    panel.activity,
                    error.message ?: "转让失败，请重试",
                    Toast.LENGTH_SHORT
                ).show()
                panel.reloadAll()
            }
    }
}
