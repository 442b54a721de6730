/*
 * Callbacks for the friend and group request screen, each acting on FriendRequestsActivity and
 * reloading its list through loadRequests after a change. The event handler reloads only for the
 * "friend_request" and "friend_accepted" types, and does so on the UI thread. Approve or reject
 * clicks launch HandleJoinRequestCoroutine in the activity's lifecycleScope, which ties the work
 * to the screen's lifecycle. The accept and join-request coroutines show a toast with the outcome
 * and reload the list only on success.
 */
package app.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.model.GroupJoinRequest
import com.cysara.changliao.FriendRequestsActivity
import com.cysara.changliao.R
import kotlinx.coroutines.launch

/**
 * 收到好友请求相关事件时刷新列表
 */
class FriendRequestHandler(
    private val activity: FriendRequestsActivity
) : Function2<String, String, Unit> {
    override fun invoke(type: String, id: String) {
        if (type == "friend_request" || type == "friend_accepted") {
            activity.runOnUiThread {
                activity.loadRequests()
            }
        }
    }
}

/**
 * 点击同意或拒绝时在界面协程中处理申请
 */
class JoinRequestDecisionListener(
    private val activity: FriendRequestsActivity
) : (GroupJoinRequest, Boolean) -> Unit {
    override fun invoke(request: GroupJoinRequest, approve: Boolean) {
        activity.lifecycleScope.launch {
            HandleJoinRequestCoroutine(activity, request, approve)()
        }
    }
}

class FriendRequestAcceptor(
    private val activity: FriendRequestsActivity,
    private val requestId: Long
) : suspend () -> Unit {
    override suspend fun invoke() {
        val result = activity.repository.acceptFriendRequest(requestId)
        if (result.isSuccess) {
            Toast.makeText(activity, R.string.friend_request_accepted, Toast.LENGTH_SHORT).show()
            activity.loadRequests()
        } else {
            // On failure the toast text is the exception's message, which can be null.
            Toast.makeText(activity, result.exceptionOrNull()?.message, Toast.LENGTH_SHORT).show()
        }
    }
}

class HandleJoinRequestCoroutine(
    private val activity: FriendRequestsActivity,
    private val request: GroupJoinRequest,
    private val approve: Boolean
) : suspend () -> Unit {
    override suspend fun invoke() {
        // request.roomId and request.id identify the request, and the same approve flag chooses
        // both the action and the success toast.
        activity.repository.handleJoinRequest(request.roomId, request.id, approve).fold(
            onSuccess = {
                Toast.makeText(
                    activity,
                    if (approve) R.string.group_join_request_approved else R.string.group_join_request_rejected,
                    Toast.LENGTH_SHORT
                ).show()
                activity.loadRequests()
            },
            onFailure = {
                Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
            }
        )
    }
}
