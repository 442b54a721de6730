package app.ui

import android.app.Activity
import android.widget.Toast
import app.model.RoomProfileMember

class TransferOwnerAction(
    private val holder: GroupManagePanel,
    private val target: RoomProfileMember,
) {
    suspend fun run() {
        holder.repository
            .transferOwner(holder.roomId, target.username)
            .onSuccess {
                Toast.makeText(holder.activity, "群主已转让", Toast.LENGTH_SHORT).show()
                holder.activity.setResult(Activity.RESULT_OK)
                holder.activity.finish()
            }
            .onFailure { error ->
                holder.muteAllPending = false
                Toast.makeText(
                    holder.activity,
                    error.message ?: "转让失败，请重试",
                    Toast.LENGTH_SHORT
                ).show()
                holder.reloadAll()
            }
    }
}
