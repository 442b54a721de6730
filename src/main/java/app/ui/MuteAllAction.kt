/*
 * Toggles mute-all for a group room, then updates the panel's button on success or shows the error
 * in a toast.
 */
package app.ui

import android.widget.Toast

class MuteAllAction(
    private val panel: GroupManagePanel,
    private val muted: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val result = panel.repository.setMuteAll(panel.roomId, muted)
        result.onSuccess {
            // The tag records the current state, while the text offers the opposite action.
            panel.muteAllButton.tag = muted
            panel.muteAllButton.text = if (muted) "取消全员禁言" else "全员禁言"
            panel.onChanged()
        }.onFailure { error ->
            val message = error.message
            val fallback = "设置失败"
            Toast.makeText(panel.activity, message ?: fallback, Toast.LENGTH_SHORT).show()
        }
    }
}
