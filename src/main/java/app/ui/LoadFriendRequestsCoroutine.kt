/*
 * Loads either friend requests or group join requests from the repository, as chosen by the
 * activity's isGroupRequests flag, and fills the matching adapter. The progress bar is shown at
 * the start and hidden once the chosen fetch returns, after success or failure. On failure the
 * list and empty view stay unchanged and the error message is toasted.
 */
package app.ui

import android.view.View
import android.widget.Toast
import androidx.core.view.isVisible
import com.cysara.changliao.FriendRequestsActivity
import com.cysara.changliao.FriendRequestItem

class LoadFriendRequestsCoroutine(
    val activity: FriendRequestsActivity,
) {
    suspend fun execute() {
        activity.progressBar.visibility = View.VISIBLE
        val showGroupTab = activity.isGroupRequests
        if (!showGroupTab) {
            activity.repository.fetchRequests()
                .onSuccess { requests ->
                    activity.adapter.requestList.clear()
                    // Friend requests fall back to username when displayName is null, while the
                    // group path falls back when displayName is blank.
                    activity.adapter.requestList.addAll(requests.map { FriendRequestItem(it.id, it.displayName ?: it.username) })
                    activity.adapter.notifyDataSetChanged()
                    activity.emptyText.text = "\u6682\u65e0\u597d\u53cb\u7533\u8bf7\n\u65b0\u7684\u7533\u8bf7\u4f1a\u663e\u793a\u5728\u8fd9\u91cc"
                    activity.emptyText.isVisible = requests.isEmpty()
                }
                .onFailure { Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show() }
            activity.progressBar.visibility = View.GONE
            return
        }
        // Only the group tab reaches this call, since the friend path returns early.
        activity.repository.fetchGroupRequests()
            .onSuccess { requests ->
                activity.groupAdapter.items = requests.map { FriendRequestItem(it.id, it.displayName.ifBlank { it.username }, it.roomId, it.groupTitle) }
                activity.groupAdapter.notifyDataSetChanged()
                // Each path sets its own placeholder text, as both share one empty view.
                activity.emptyText.text = "\u6682\u65e0\u5165\u7fa4\u7533\u8bf7\n\u65b0\u7684\u7533\u8bf7\u4f1a\u663e\u793a\u5728\u8fd9\u91cc"
                activity.emptyText.isVisible = requests.isEmpty()
            }
            .onFailure { Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show() }
        activity.progressBar.visibility = View.GONE
    }
}
