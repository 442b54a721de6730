package app.ui

import android.widget.Toast
import app.model.RoomProfileMember
import kotlinx.coroutines.CoroutineScope

class SetAdminAction(
    private val holder: GroupManagePanel,
    private val user: RoomProfileMember,
    private val makeAdmin: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val username = user.username
        val repo = holder.repository
        val roomId = holder.roomId
        // Runs once per invocation; on failure nothing local changes, so the member list stays as
        // last loaded.
        val adminResult = repo.setAdmin(roomId, username, makeAdmin)
        adminResult.onSuccess { result ->
            Toast.makeText(holder.activity, if (makeAdmin) "已设为管理员" else "已取消管理员", Toast.LENGTH_SHORT).show()
            // Only on success is the panel notified and the member list reloaded to show the new
            // role.
            holder.onChanged()
            holder.loadMembers(reset = true)
        }.onFailure { throwable ->
            val message = throwable.message
            val fallback = "管理员设置失败"
            // The throwable's message is shown when present; the fixed text covers one without a
            // message.
            Toast.makeText(holder.activity, message ?: fallback, Toast.LENGTH_SHORT).show()
        }
    }
}
