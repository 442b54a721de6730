/*
 * Jumps the chat to a historical message by fetching a page around the event. Only if the request
 * is still the latest does it replace the adapter's messages and schedule a scroll to the target.
 * Results for older requests are ignored. The loading flag and the button are reset for every
 * request, but the skeleton animation stops only for the latest one.
 */
package app.ui

import android.widget.Toast
import com.cysara.changliao.ChatActivity

class LoadHistoryMessagesTask(
    private val activity: ChatActivity,
    private val eventId: String,
    private val requestId: Int,
) {

    suspend fun load() {
        try {
            val result = activity.repository.fetchMessagesAround(activity.roomId, eventId)
            val jumpPage = result.getOrNull()
            if (jumpPage != null && requestId == activity.latestRequestId) {
                val jumpMessages = jumpPage.messages.sortedWith(MessageComparator(4))
                // If the page lacks the target event, it counts as not found and the current list
                // stays as it is.
                val index = jumpMessages.indexOfFirst { it.eventId == eventId }
                if (index < 0) {
                    Toast.makeText(activity, "未找到该历史消息，消息可能已被删除", Toast.LENGTH_SHORT).show()
                } else {
                    activity.adapter.setMessages(jumpMessages)
                    activity.hasOlder = jumpPage.hasOlder
                    activity.hasNewer = jumpPage.hasNewer
                    activity.pendingScrollToTarget = true
                    activity.isPaginating = false
                    activity.updateLoadingUi()
                    // The scroll is posted to the list's queue, so it runs after the new messages
                    // are set.
                    activity.messageRecyclerView.post(
                        MessageFadeRunnable(activity, index, 7),
                    )
                }
            }
            // A failed fetch gives a null page above, so only this toast runs, and only for the
            // latest request.
            result.exceptionOrNull()?.let { error ->
                if (requestId == activity.latestRequestId) {
                    Toast.makeText(
                        activity,
                        error.message ?: "历史消息加载失败，请稍后重试",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        } finally {
            activity.isLoadingHistory = false
            activity.latestMessagesButton.isEnabled = true
            if (requestId == activity.latestRequestId) {
                activity.messageSkeleton.stopAnimation()
            }
        }
    }
}
