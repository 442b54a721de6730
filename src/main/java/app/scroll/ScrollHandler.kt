package app.scroll

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.launch

/**
 * 统一的 ScrollListener 实现，按 type 处理聊天列表的滚动
 */
class ScrollHandler(
    val type: Int,
    val target: Any
) : RecyclerView.OnScrollListener() {

    /**
     * Every type casts target to ChatActivity (the fast-scroller branch of the library is served by
     * RecyclerView itself). A mismatched target throws ClassCastException.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        when (type) {
            else -> {//scrollListener
                // OnScrollListener 的 onScrolled 只有 dx(水平偏移), dy(垂直偏移)，这里直接取 dy

                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                val isScrolling = recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE
                val activity = target as ChatActivity
                // Read before the block below can lower newMessageCount, so the auto-clear still
                // runs after that block drops it to zero.
                val hadNewMessages = activity.newMessageCount > 0

                // 加载历史逻辑
                if (isScrolling && dy < 0 && (layoutManager?.findFirstVisibleItemPosition() ?: 1) <= 2) {
                    activity.apply {
                        if (!isLoadingHistory && hasMoreHistory) {
                            (adapter.messages.takeIf { it.isNotEmpty() }?.let { messages ->
                                val timestamps = ArrayList<Long>()
                                for (message in messages) {
                                    message.timestamp?.let(timestamps::add)
                                }
                                timestamps.minOrNull()
                            })?.let { beforeTimestamp ->
                                isLoadingHistory = true
                                lifecycleScope.launch { loadHistory(beforeTimestamp) }
                            }
                        }
                    }
                }

                // Clamps the count to the messages below findLastVisibleItemPosition(). For size 50, findLastVisibleItemPosition()=45 and count 10,
                // diff is 4 and the count becomes 4. It never rises, and a negative diff gives 0.
                if (isScrolling && dy > 0 && activity.newMessageCount > 0) {
                    activity.suppressAutoClear = false
                    (layoutManager ?: return).apply {
                        val last = findLastVisibleItemPosition()
                        val diff = activity.adapter.messages.size - 1 - last
                        val clampedCount = minOf(activity.newMessageCount, diff.coerceAtLeast(0))
                        if (clampedCount != activity.newMessageCount) {
                            activity.newMessageCount = clampedCount
                            activity.updateNewMessageIndicator()
                            val newLastPos = findLastVisibleItemPosition()
                            activity.adapter.messages.getOrNull(newLastPos)?.eventId?.let { newLastId ->
                                if (newLastId != activity.lastEventId) {
                                    activity.pendingEventId = newLastId
                                    // Removing the callback before reposting means only the newest
                                    // id fires, 350 ms after the last change.
                                    activity.eventHandler.removeCallbacks(activity.eventRunnable)
                                    activity.eventHandler.postDelayed(activity.eventRunnable, 350)
                                }
                            }
                        }
                    }
                }

                // 自动清除新消息提示
                if (isScrolling && !activity.suppressAutoClear && hadNewMessages && activity.isAtBottom()) {
                    // While newer messages remain, the indicator is kept at 1 or more instead of
                    // cleared.
                    if (activity.hasNewerMessages) {
                        activity.newMessageCount = activity.newMessageCount.coerceAtLeast(1)
                    } else {
                        activity.newMessageCount = 0
                        activity.onNewMessagesCleared()
                    }
                    activity.updateNewMessageIndicator()
                }

                activity.updateNewMessageIndicator()
            }
        }
    }

}
