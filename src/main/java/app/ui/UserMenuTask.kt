package app.ui

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.cysara.changliao.RedPacketActivity
import com.cysara.changliao.UserDetailActivity
import kotlinx.coroutines.CoroutineScope

/**
 * The profile's send-gift button: opens (or creates) the direct conversation with this user and
 * starts a direct red packet in it.
 */
class UserMenuTask(private val activity: UserDetailActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.progressBar.visibility = View.VISIBLE
        val result = activity.repository.openPrivateChat(activity.username)
        activity.progressBar.visibility = View.GONE
        result.onSuccess { room ->
            activity.startActivity(
                Intent(activity, RedPacketActivity::class.java)
                    .putExtra("room_id", room.roomId)
                    .putExtra("direct", true),
            )
        }.onFailure {
            Toast.makeText(activity, it.message ?: "打开会话失败", Toast.LENGTH_SHORT).show()
        }
    }
}
