package app.ui

import android.widget.Toast
import com.cysara.changliao.MeetingListActivity
import androidx.media3.common.l_2

suspend fun CreateMeetingJob(meetingListActivity: MeetingListActivity) {
    val callback = meetingListActivity.repository.createMeeting()
    // Both roomId and meetingId must be string fields in the response, or reading them throws.
    callback.onSuccess { meetingJson ->
        meetingListActivity.startActivity(
            l_2.H(
                meetingListActivity,
                meetingJson.get("roomId").asString,
                meetingJson.get("meetingId").asString,
                true
            )
        )
    }
    callback.exceptionOrNull()?.let { throwable ->
        Toast.makeText(
            meetingListActivity,
            throwable.message ?: "创建会议失败",
            Toast.LENGTH_SHORT
        ).show()
    }
    // Runs after both outcomes, so the create button comes back whether the request succeeded or
    // failed.
    meetingListActivity.isLoading = false
    meetingListActivity.create.isEnabled = true

}
