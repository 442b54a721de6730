package app.ui

import android.widget.Toast
import app.model.GroupJoinRequest
import com.cysara.changliao.FriendRequestsActivity

class HandleJoinRequestCoroutine(
    val activity: FriendRequestsActivity,
    val item: GroupJoinRequest,
    val approve: Boolean,
) {
    suspend fun execute() {
        // On success the whole list is reloaded instead of editing the adapter locally. Failures
        // only show a toast.
        activity.repository.handleJoinRequest(item.roomId, item.id, approve)
            .onSuccess {
                activity.loadRequests()
            }
            .onFailure { Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show() }
    }
}
