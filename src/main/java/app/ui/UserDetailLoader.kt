/*
 * Sets up the add and chat buttons on a user's detail screen. On the user's own profile it shows a
 * self label and stops. Otherwise the add button shows only when the screen was opened from
 * search, and a matching friend stores its id and reveals both buttons.
 */
package app.ui

import android.view.View
import com.google.android.material.button.MaterialButton
import com.cysara.changliao.R
import com.cysara.changliao.UserDetailActivity

class UserDetailLoader(private val activity: UserDetailActivity) {
    suspend fun load() {

        // Names compare case-insensitively here and in the friend lookup, so "Alice" matches
        // "alice".
        if (activity.username.equals(activity.repository.prefs.username, ignoreCase = true)) {
            val text = activity.getString(R.string.users_self_action)
            activity.updateAddButton(text)
            activity.addButton.visibility = View.VISIBLE
            // Returning early skips the friend fetch and leaves the progress bar as it is.
            return
        }
        val fromSearch = activity.intent.getBooleanExtra("from_search", false)
        activity.addButton.visibility = if (fromSearch) View.VISIBLE else View.GONE
        val result = activity.repository.fetchFriends()
        // On failure, the buttons keep the search-based visibility, but the progress bar still
        // hides below.
        if (result.isSuccess) {
            val friend = result.getOrThrow().firstOrNull { it.username.equals(activity.username, ignoreCase = true) }
            if (friend != null) {
                activity.userId = friend.userId
                val text = activity.getString(R.string.users_added)
                activity.updateAddButton(text)
                activity.addButton.visibility = View.VISIBLE
                activity.findViewById<MaterialButton>(R.id.chatButton).visibility = View.VISIBLE
            }
        }
        activity.progressBar.visibility = View.GONE
    }
}
