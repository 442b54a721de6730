/*
 * Handles clicks on the group-management panel according to action. 0 closes the screen, 1 opens
 * the owner picker for this room, 2 asks the user to confirm turning mute-all on or off, and any
 * other value loads members.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.cysara.changliao.GroupOwnerPickerActivity

class GroupPanelClickListener(
    private val host: GroupManagePanel,
    private val action: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Any other action loads members. The list starts over when the end was reached, or when
        // it is empty and no more pages were expected.
        when (action) {
            0 -> host.activity.finish()
            1 -> host.activity.startActivity(
                Intent(host.activity, GroupOwnerPickerActivity::class.java)
                    .putExtra("roomId", host.roomId),
            )

            2 -> {
                // A tag of true means everyone is already muted, so the dialog offers to unmute.
                val enable = host.muteAllButton.tag != true
                // ConfirmActionListener receives the chosen direction, while "取消" only closes the
                // dialog.
                AlertDialog.Builder(host.activity)
                    .setTitle(if (enable) "开启全员禁言" else "取消全员禁言")
                    .setMessage(if (enable) "开启后普通成员将无法发送消息" else "允许普通成员继续发言")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", ConfirmActionListener(host, enable))
                    .show()
            }

            else -> host.loadMembers(reset = host.endReached || (!host.hasMore && host.memberList.isEmpty()))
        }
    }
}
