/*
 * Fetches the rooms list and sets the profile screen's notification switch and label from the
 * current room's muted flag. On failure it toasts the error. The listener is attached after
 * isChecked is set, and the isPressed check passes only user taps to setNotificationMuted.
 */
package app.ui

import android.widget.Toast
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R

class ProfileNotificationLoader(private val activity: ProfileActivity) {
    suspend fun load() {
        val result = activity.repository.fetchRooms()
        result.onSuccess { rooms ->
            val isMuted = rooms.firstOrNull { it.roomId == activity.roomId }?.muted == true
            activity.notificationSwitch.setOnCheckedChangeListener(null) // showing the stored state is no toggle
            activity.notificationSwitch.isChecked = isMuted
            activity.notificationState.text =
                activity.getString(
                    if (isMuted) {
                        R.string.online_privacy_required
                    } else {
                        R.string.online_privacy_not_required
                    }
                )
            activity.notificationSwitch.setOnCheckedChangeListener { button, checked ->
                if (button.isPressed) activity.setNotificationMuted(checked)
            }
        }.onFailure { Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show() }
    }
}
