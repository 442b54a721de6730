package app.ui

import android.view.View
import com.cysara.changliao.MeetingListActivity
import app.chat.ui.ChatUtils
import app.model.ListItem
import kotlinx.coroutines.CoroutineScope
import java.text.DateFormat
import java.util.Date

class MeetingListLoader(private val meetingListActivity: MeetingListActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
                meetingListActivity.menuCreate.isEnabled = true
            val result = meetingListActivity.repository.loadMeetings()
            result.onSuccess { json ->
                val meetings = json.getAsJsonArray("meetings").map { it.asJsonObject }
                // Keyed by roomId; if two meetings share a roomId, the later one wins.
                meetingListActivity.cachedMeetings = meetings.associateBy { it.get("roomId").asString }
                meetingListActivity.meetingAdapter.setItems(meetings.map { meeting ->
                    ListItem.ContactItem(
                        roomId = meeting.get("roomId").asString,
                        displayName = meeting.get("title").asString.ifBlank { "即时会议" },
                        status = when {
                            // Order matters: ended outranks started, and started outranks a
                            // scheduled time.
                            meeting.get("ended").asBoolean -> "已结束"
                            meeting.get("started").asBoolean -> "进行中"
                            meeting.get("startsAt").asLong > 0 -> "已预约 · 发起人可提前进入"
                            else -> "待开始"
                        } + if (meeting.get("startsAt").asLong > 0) {
                            " · " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(meeting.get("startsAt").asLong * 1000))
                        } else "",
                        avatarColor = ChatUtils.avatarColorIndex(meeting.get("title").asString.ifBlank { "即时会议" }),
                        true
                    )
                })
                // Reset on success too, so an earlier error text never lingers under an empty
                // list.
                meetingListActivity.statusText.text = "暂无会议，点击右上角发起会议"
                meetingListActivity.statusText.visibility = if (meetings.isEmpty()) View.VISIBLE else View.GONE
            }
.onFailure { error ->
                            meetingListActivity.meetingAdapter.setItems(emptyList())
                meetingListActivity.statusText.text = error.message ?: "会议加载失败，请刷新重试"
                meetingListActivity.statusText.visibility = View.VISIBLE
            }
            // Reached after either branch, so the spinner and loading flag are always cleared.
            meetingListActivity.loadingIndicator.visibility = View.GONE
            meetingListActivity.isLoading = false

}
}
