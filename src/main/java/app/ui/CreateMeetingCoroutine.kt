/*
 * Creates a meeting through the repository and, on success, opens the meeting screen with its room
 * and meeting ids; on failure it shows the error as a toast.
 */
package app.ui

import android.widget.Toast
import android.content.Intent
import com.cysara.changliao.MainActivity
import com.cysara.changliao.MeetingActivity

suspend fun createMeeting(activity: MainActivity) {
    try {
        val result = activity.repository.createMeeting()
        if (result.isSuccess) {
            val json = result.getOrThrow()
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.startActivity(Intent(activity, MeetingActivity::class.java).putExtra("roomId", json.get("roomId").asString).putExtra("meetingId", json.get("meetingId").asString).putExtra("creationEntry", true))
            }
        }

        result.exceptionOrNull()?.let { error ->
            Toast.makeText(activity, error.message ?: "\u521B\u5EFA\u4F1A\u8BAE\u5931\u8D25", Toast.LENGTH_SHORT).show()
        }
    } finally {
        // Runs even on exceptions or cancellation, so the creatingMeeting flag is cleared whatever
        // the outcome.
        activity.creatingMeeting = false
    }
}
