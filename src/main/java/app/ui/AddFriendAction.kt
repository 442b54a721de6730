/*
 * Sends a friend request from the user detail screen, but only when the screen was opened from
 * search with a ten-digit target. The add button is locked and the progress bar shown while the
 * repository call runs, and the outcome is reported by toast.
 */
package app.ui

import android.view.View
import android.widget.Toast
import com.cysara.changliao.R
import com.cysara.changliao.UserDetailActivity

internal class AddFriendAction(private val activity: UserDetailActivity) {
    suspend fun invoke() {
        activity.addButton.isEnabled = false
        activity.progressBar.visibility = View.VISIBLE
        val target = activity.intent.getStringExtra("add_target").orEmpty()
        // Both conditions must hold. "1234567890" passes, while "0123456789" or "12345" fails, and
        // a missing extra becomes an empty string that also fails.
        val canAdd = activity.intent.getBooleanExtra("from_search", false) && target.matches(Regex("[1-9][0-9]{9}"))
        if (!canAdd) {
            activity.progressBar.visibility = View.GONE
            // When the check fails, the button stays disabled and no request is sent.
            activity.addButton.isEnabled = false
        } else {
            val fromCardScan = activity.intent.getBooleanExtra("from_contact_card", false)
            activity.repository.addFriend(target, fromCardScan).onSuccess { 
                UserDetailActivity.updateAddButton(activity, activity.getString(R.string.friend_request_sent))
                Toast.makeText(activity, R.string.friend_request_sent, Toast.LENGTH_SHORT).show()
             }.onFailure { exception ->
                activity.addButton.isEnabled = true
                Toast.makeText(activity, exception.message ?: "添加好友失败", Toast.LENGTH_SHORT).show()
            }
            // The progress bar is hidden after either outcome. On failure the button is enabled
            // again for a retry, and on success its label is replaced instead.
            activity.progressBar.visibility = View.GONE
        }
    }
}
