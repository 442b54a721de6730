/*
 * Fills the group-creation screen with the user's friends as checkboxes. load checks the current
 * user first and then fetches friends. It drops cancelled accounts, stores the rest as member
 * options on the activity and rebuilds the container, giving each checkbox its own listener for
 * that member. A failed user check shows a toast and closes the screen, while a failed friend load
 * only shows a toast.
 */
package app.ui

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast
import com.cysara.changliao.CreateGroupActivity
import com.cysara.changliao.GroupMemberOption
import com.cysara.changliao.R

class GroupMemberLoader(private val activity: CreateGroupActivity) {
    suspend fun load() {
        activity.repository.currentUser().onSuccess {
            activity.repository.loadFriends().onSuccess { members ->
                val friends = members.filterNot { it.accountCancelled }
                // Option labels fall back to the Matrix user id when the display name is null or
                // blank, so a blank name shows the id instead.
                activity.memberOptions = friends.map { GroupMemberOption(it.matrixUserId, it.displayName.orEmpty().ifBlank { it.matrixUserId }) }
                activity.findViewById<android.view.View>(R.id.progressBar).visibility = android.view.View.GONE
                activity.findViewById<android.view.View>(R.id.tvEmpty).visibility =
                    if (activity.memberOptions.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                // Clearing first keeps a repeated load from duplicating rows.
                activity.membersContainer.removeAllViews()
                friends.forEach { member ->
                    val checkBox = CheckBox(activity).apply {
                        // Checkbox text uses different rules from the options: a non-blank remark
                        // first, then the display name, then the username, with "@username" always
                        // on a second line.
                        text = "${member.remark?.takeIf(String::isNotBlank) ?: (member.displayName ?: member.username)}\n@${member.username}"
                        textSize = 16f
                        setPadding(24, 18, 24, 18)
                        setOnCheckedChangeListener(GroupMemberCheckListener(activity, member))
                    }
                    activity.membersContainer.addView(
                        checkBox,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    )
                }
            }.onFailure {
                Toast.makeText(activity, it.message ?: "好友加载失败", Toast.LENGTH_SHORT).show()
            }
        }.onFailure {
            Toast.makeText(activity, it.message ?: "权限校验失败", Toast.LENGTH_SHORT).show()
            activity.finish()
        }
    }
}
