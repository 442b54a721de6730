/*
 * Shares the current user's business card into the room chosen by index from the given list, and
 * reports success or failure with a toast.
 */
package app.ui

import android.widget.Toast
import com.cysara.changliao.UserDetailActivity
import app.model.RoomSummary

/**
 * 将当前用户的名片分享到所选会话。
 */
internal class ShareBusinessCard(
    private val activity: UserDetailActivity,
    private val rooms: List<RoomSummary>,
    private val index: Int
) {

    suspend fun run() {
            // The index must be within rooms, or this throws IndexOutOfBoundsException.
            val result = activity.repository.shareBusinessCard(rooms[index].roomId, activity.currentUser)
            if (result.isSuccess) {
                Toast.makeText(activity, "名片已分享", Toast.LENGTH_SHORT).show()
            }
            // On failure, a null exception message falls back to a generic share-failed text.
            result.exceptionOrNull()?.let {
                Toast.makeText(activity, it.message ?: "分享失败", Toast.LENGTH_SHORT).show()
            }
        }
}
