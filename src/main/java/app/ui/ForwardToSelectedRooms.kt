/*
 * Forwards every picked message to each selected room. A room counts only when all of its sends
 * succeed. Any success shows a toast and closes the picker; otherwise the button is re-enabled and
 * the last error is shown.
 */
package app.ui

import android.widget.Toast
import com.cysara.changliao.ForwardPickerActivity

suspend fun forwardToSelectedRooms(activity: ForwardPickerActivity) {
    val targetIds = activity.selectedItems
    var successCount = 0
    var lastError: String? = null

    for (roomId in targetIds) {
        var sent = true
        // Sending continues after a failure, so a room may receive only some of the messages.
        for (msg in activity.messages) {
            val result = activity.repository.forwardMessage(roomId, msg)
            result.exceptionOrNull()?.let {
                sent = false
                lastError = it.message ?: "转发失败"
            }
        }
        if (sent) successCount++
    }

    if (successCount > 0) {
        val suffix = if (targetIds.size == 1) "已转发" else "已转发到 $successCount 个会话"
        Toast.makeText(activity, suffix, Toast.LENGTH_SHORT).show()
        activity.finish()
    } else {
        activity.confirmButton.isEnabled = true
        activity.updateConfirmButton()
        Toast.makeText(activity, lastError ?: "转发失败", Toast.LENGTH_SHORT).show()
    }
}
