/*
 * Asks the activity's repository to create a meeting; on success it opens the meeting screen with
 * the returned room and meeting IDs plus a creation flag, and on failure it shows the error text
 * in a toast.
 */
package app.ui

import android.widget.Toast
import com.cysara.changliao.MeetingListActivity
import android.content.Intent
import com.cysara.changliao.MeetingActivity

suspend fun createMeetingFromList(meetingListActivity: MeetingListActivity) {
    val result = meetingListActivity.repository.createMeeting()
    result.onSuccess { meetingJson ->
        meetingListActivity.startActivity(
            Intent(meetingListActivity, MeetingActivity::class.java)
                .putExtra("roomId", meetingJson.get("roomId").asString)
                .putExtra("meetingId", meetingJson.get("meetingId").asString)
                .putExtra("creationEntry", true)
        )
    }
    result.exceptionOrNull()?.let { throwable ->
        Toast.makeText(
            meetingListActivity,
            throwable.message ?: "创建会议失败",
            Toast.LENGTH_SHORT
        ).show()
    }
    // Runs after both outcomes, so the loading flag is cleared and the create button works again
    // whether the request succeeded or failed.
    meetingListActivity.isLoading = false
    meetingListActivity.create.isEnabled = true

}
