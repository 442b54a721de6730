/*
 * Handles a click on the create-group screen: action 0 closes the activity, and any other value
 * checks the trimmed name and selected friends, then starts group creation in the activity's
 * lifecycle scope.
 */
package app.ui

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.CreateGroupActivity
import kotlinx.coroutines.launch

class CreateGroupClickListener(
    private val activity: CreateGroupActivity,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) { 0 -> activity.finish(); else -> {
            val name = activity.groupNameInput.text?.toString()?.trim().orEmpty()
            if (name.isBlank() || activity.selectedIds.isEmpty()) Toast.makeText(
                activity,
                "请输入群聊名称并至少选择一位好友",
                Toast.LENGTH_SHORT,
            ).show() else {
                // The button is disabled before launching, so further taps cannot start another
                // creation.
                activity.createButton.isEnabled = false
                activity.lifecycleScope.launch { CreateGroupLambda(activity, name).run() }
            }
        } }
    }
}
