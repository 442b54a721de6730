/*
 * Sends a friend request to the target and shows a toast with either a confirmation or the failure
 * message, falling back to generic text when the error has none.
 */
package app.ui

import android.widget.Toast
import com.cysara.changliao.MainActivity

class FriendRequestSender(
    private val activity: MainActivity,
    private val target: String,
) : SuspendFunction<Unit> {
    override suspend fun run() {
        activity.repository.sendFriendRequest(target, false).onSuccess {
            Toast.makeText(activity, "已发送好友申请", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(activity, it.message ?: "添加好友失败", Toast.LENGTH_SHORT).show()
        }
    }
}
