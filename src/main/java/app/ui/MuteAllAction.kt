package app.ui

import android.widget.Toast

class MuteAllAction(
    private val holder: GroupManagePanel,
    private val muted: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val result = holder.repository.setMuteAll(holder.roomId, muted)
        result.onSuccess {
            // The tag mirrors the mute state only after the server accepts it; failure leaves the
            // button unchanged.
            holder.muteAllButton.tag = muted
            holder.muteAllButton.text = if (muted) "取消全员禁言" else "全员禁言"
            holder.onChanged()
        }.onFailure { error ->
            val message = error.message
            val fallback = "设置失败"
            Toast.makeText(holder.activity, message ?: fallback, Toast.LENGTH_SHORT).show()
        }
    }
}
