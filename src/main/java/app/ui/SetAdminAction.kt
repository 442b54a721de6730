/*
 * Grants or revokes admin rights for one room member, then refreshes the group panel or shows the
 * error in a toast.
 */
package app.ui

import android.widget.Toast
import app.model.RoomProfileMember
import kotlinx.coroutines.CoroutineScope

class SetAdminAction(
    private val panel: GroupManagePanel,
    private val member: RoomProfileMember,
    private val makeAdmin: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val username = member.username
        val repo = panel.repository
        val roomId = panel.roomId
        val adminResult = repo.setAdmin(roomId, username, makeAdmin)
        adminResult.onSuccess { result ->
            Toast.makeText(panel.activity, if (makeAdmin) "已设为管理员" else "已取消管理员", Toast.LENGTH_SHORT).show()
            // After a change, the panel is notified and its member list is requested again with
            // reset set.
            panel.onChanged()
            panel.loadMembers(reset = true)
        }.onFailure { throwable ->
            val message = throwable.message
            // Shown when the failure carries no message.
            val fallback = "管理员设置失败"
            Toast.makeText(panel.activity, message ?: fallback, Toast.LENGTH_SHORT).show()
        }
    }
}
