/*
 * Holds the notification channel ids and creates the two message channels: a high-importance
 * channel with vibration and lights, and a low-importance one without sound or vibration. It also
 * builds the low-importance, silent meeting channel. It keeps the cached app-icon bitmap that
 * MessageNotifier fills, and an IO coroutine scope whose SupervisorJob keeps one failed child from
 * cancelling the others.
 */
package app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import androidx.annotation.RequiresApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object NotificationChannels {

    const val IM_MESSAGES = "im_messages"
    const val IM_SILENT = "im_messages_silent"

    var appIcon: Bitmap? = null

    fun ensureChannels(context: Context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        // Each channel is created only when absent, so an existing channel's settings are left
        // untouched.
        if (manager.getNotificationChannel(IM_MESSAGES) == null) {
            manager.createNotificationChannel(NotificationChannel(
                IM_MESSAGES, "\u6d88\u606f\u901a\u77e5",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                enableVibration(true)
                enableLights(true)
            })
        }

        if (manager.getNotificationChannel(IM_SILENT) == null) {
            manager.createNotificationChannel(NotificationChannel(
                IM_SILENT, "\u6d88\u606f\u901a\u77e5 (静音)",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setSound(null, null)
                enableVibration(false)
            })
        }
    }

    /** The channel of the ongoing-meeting notification (MeetingService). */
    const val ACTIVE_MEETING = "active_meeting"

    /** Nothing has to be set up before the meeting channel is built: kept for MeetingService's call. */
    fun prepare() {}

    /**
     * Only builds the channel object. The caller must register it with NotificationManager, and
     * only on API 26 or later.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createMeetingChannel(): NotificationChannel =
        NotificationChannel(ACTIVE_MEETING, "\u4f1a\u8bae", NotificationManager.IMPORTANCE_LOW).apply {
            setSound(null, null)
            enableVibration(false)
        }

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
