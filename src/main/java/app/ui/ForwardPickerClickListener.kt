/*
 * Handles the forward picker's buttons: kind 0 closes the screen, and any other kind checks the
 * selection before forwarding in a coroutine.
 */
package app.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.ForwardPickerActivity
import kotlinx.coroutines.launch

/** 转发选择页点击：0 关闭页面，其余为确认所选联系人。 */
class ForwardPickerClickListener(
    private val picker: ForwardPickerActivity,
    private val kind: Int
) : android.view.View.OnClickListener {

    override fun onClick(v: android.view.View) {
        val activity = picker
        when (kind) {
            0 -> {
                activity.finish()
            }
            else -> {
                // 未选联系人时提示，否则禁用确认按钮并在协程中继续处理
                if (activity.selectedItems.isEmpty()) {
                    Toast.makeText(activity, "请选择联系人", Toast.LENGTH_SHORT).show()
                } else {
                    // The button is disabled before the launch so a second tap cannot start
                    // another forward while the first is still running.
                    activity.confirmButton.isEnabled = false
                    // lifecycleScope cancels this coroutine if the activity is destroyed.
                    activity.lifecycleScope.launch { forwardToSelectedRooms(activity) }
                }
            }
        }
    }
}
