/*
 * Keeps the create-group activity's selectedIds in step with one friend's checkbox, keyed by
 * username. It relabels the create button after every change.
 */
package app.ui

import android.widget.CompoundButton
import com.cysara.changliao.CreateGroupActivity
import app.model.FriendSummary
import app.strings.StringBuilderFactory

class GroupMemberCheckListener(
    private val activity: CreateGroupActivity,
    private val user: FriendSummary,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            activity.selectedIds.add(user.username)
        } else {
            activity.selectedIds.remove(user.username)
        }
        // An empty selection shows the plain label. Otherwise the count, such as 3 after three
        // checks, goes to buildLabel between the two label pieces.
        activity.createButton.text = if (activity.selectedIds.isEmpty()) {
            "创建群聊"
        } else {
            StringBuilderFactory.buildLabel(activity.selectedIds.size, "创建群聊（", "）")
        }
    }
}
