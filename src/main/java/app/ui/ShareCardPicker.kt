package app.ui

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.cysara.changliao.UserDetailActivity
import kotlinx.coroutines.CoroutineScope

/**
 * The profile's share-card button: loads my chats and lists them by title; the picked chat gets
 * this user's card (ActionClickListener3 action 8).
 */
class ShareCardPicker(private val activity: UserDetailActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.progressBar.visibility = View.VISIBLE
        val result = activity.repository.fetchRooms()
        activity.progressBar.visibility = View.GONE
        result.onSuccess { rooms ->
            val titles = rooms.map { it.title ?: it.name ?: it.roomId }
            AlertDialog.Builder(activity).setTitle("分享名片")
                .setItems(titles.toTypedArray(), ActionClickListener3(8, activity, rooms))
                .show()
        }.onFailure {
            Toast.makeText(activity, it.message ?: "加载会话失败", Toast.LENGTH_SHORT).show()
        }
    }
}
