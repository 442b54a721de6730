/*
 * Sends the room's notification setting to the repository. On failure it restores the switch and
 * its state label to the value before the toggle, reattaches the listener and toasts the error.
 * Success changes nothing here.
 */
package app.ui

import android.widget.Toast
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R

suspend fun toggleNotification(activity: ProfileActivity, enabled: Boolean) {
    val result = activity.repository.updateNotification(activity.roomId, null, enabled, null)
    val exception = result.exceptionOrNull()
    if (exception != null) {
        // Revert the switch without triggering its listener
        activity.notificationSwitch.setOnCheckedChangeListener(null)
        activity.notificationSwitch.isChecked = !enabled
        activity.notificationState.text = activity.getString(if (enabled) R.string.notification_mute else R.string.notification_unmute)
        // A new ProfileCheckListener with code 1 replaces whatever listener was set before.
        activity.notificationSwitch.setOnCheckedChangeListener(ProfileCheckListener(activity, 1))
        Toast.makeText(activity, exception.message, Toast.LENGTH_SHORT).show()
    }
}
