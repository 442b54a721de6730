/*
 * Handles a meeting list menu tap. Kind 0 starts creating a meeting unless a load is in progress
 * or a MeetingWindow instance already exists, and any other kind reloads the list. Every path
 * reports the tap as consumed.
 */
package app.ui

import android.view.MenuItem
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.MeetingListActivity
import kotlinx.coroutines.launch

internal class MeetingMenuClickListener(
    private val activity: MeetingListActivity,
    private val kind: Int,
) : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (kind) {
            0 -> {
                if (activity.isLoading) return true
                if (MeetingWindow.instance != null) {
                    Toast.makeText(
                        activity,
                        "\u8bf7\u5148\u7ed3\u675f\u6216\u79bb\u5f00\u5f53\u524d\u4f1a\u8bae",
                        Toast.LENGTH_SHORT
                    ).show()
                    return true
                }
                // isLoading is set before the coroutine starts, so another tap during creation
                // returns early at the first check.
                activity.isLoading = true
                activity.create.isEnabled = false
                activity.lifecycleScope.launch {
                    createMeetingFromList(activity)
                }
            }

            else -> activity.loadMeetings()
        }
        return true
    }
}
