/*
 * Fetches meetings from the repository and turns each JSON object into a contact-style list row
 * with a status line and an avatar color from its title, also caching the raw objects by room ID.
 * On failure the list is cleared and the error message goes into the empty view. In both cases the
 * loading indicator is hidden and the loading flag cleared at the end.
 */
package app.ui

import android.view.View
import com.cysara.changliao.MeetingListActivity
import app.chat.ui.ChatUtils
import app.model.ListItem
import kotlinx.coroutines.CoroutineScope
import java.text.DateFormat
import java.util.Date

suspend fun loadMeetingList(coroutineScope: CoroutineScope, meetingListActivity: MeetingListActivity) {
                meetingListActivity.create.isEnabled = true
            val result = meetingListActivity.repository.loadMeetings()
            result.onSuccess { json ->
                val meetings = json.getAsJsonArray("meetings").map { it.asJsonObject }
                // Keyed by roomId; if two meetings share a roomId, the later one in the array
                // replaces the earlier in this map.
                meetingListActivity.cachedMeetings = meetings.associateBy { it.get("roomId").asString }
                meetingListActivity.adapter.setItems(meetings.map { meeting ->
                    ListItem.ContactItem(
                        id = meeting.get("roomId").asString,
                        name = meeting.get("title").asString.ifBlank { "即时会议" },
                        status = when {
                            // Checked in order, so an ended meeting shows 已结束 even when started is
                            // also true. A positive startsAt is read as seconds and multiplied by
                            // 1000 for Date, so 90 becomes 90000 ms, and it also appends the short
                            // date-time after " · ".
                            meeting.get("ended").asBoolean -> "已结束"
                            meeting.get("started").asBoolean -> "进行中"
                            meeting.get("startsAt").asLong > 0 -> "已预约 · 发起人可提前进入"
                            else -> "待开始"
                        } + if (meeting.get("startsAt").asLong > 0) {
                            " · " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(meeting.get("startsAt").asLong * 1000))
                        } else "",
                        avatarColor = ChatUtils.avatarColor(meeting.get("title").asString.ifBlank { "即时会议" }),
                        true
                    )
                })
                meetingListActivity.empty.text = "暂无会议，点击右上角发起会议"
                meetingListActivity.empty.visibility = if (meetings.isEmpty()) View.VISIBLE else View.GONE
            }
.onFailure { error ->
                            meetingListActivity.adapter.setItems(emptyList())
                meetingListActivity.empty.text = error.message ?: "会议加载失败，请刷新重试"
                meetingListActivity.empty.visibility = View.VISIBLE
            }
            meetingListActivity.loading.visibility = View.GONE
            meetingListActivity.isLoading = false

}
