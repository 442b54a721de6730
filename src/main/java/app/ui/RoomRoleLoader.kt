package app.ui

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/**
 * The room part of GroupManagePanel.reloadAll(): reads the current user's role and the all-muted
 * flag. Only the owner may manage members (the panel's refreshing flag, which shows the row
 * buttons) and transfer the group; owner and admins may switch all-muted.
 */
class RoomRoleLoader(private val panel: GroupManagePanel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        panel.repository.getRoomProfile(panel.roomId, false)
            .onSuccess { profile ->
                val role = profile.currentUserRole?.uppercase()
                val isOwner = role == "OWNER"
                panel.refreshing = isOwner
                panel.muteAllButton.tag = profile.allMuted
                panel.muteAllButton.text = if (profile.allMuted) "取消全员禁言" else "全员禁言"
                panel.muteAllButton.isEnabled = isOwner || role == "ADMIN"
                if (!panel.ownerMode) {
                    panel.transferButton.visibility = if (isOwner) View.VISIBLE else View.GONE
                }
                panel.adapter.notifyDataSetChanged()
            }
            .onFailure { error ->
                Toast.makeText(panel.activity, error.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            }
    }
}
