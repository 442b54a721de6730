/*
 * Loads one page of a chat's messages into ChatActivity and then sets or restores the list's
 * scroll position. The loader reads the activity's pending jump position and pending anchor event
 * id. It writes back hasOlder, hasNewer, messagesLoaded, pendingScrollPosition and scrollAnchored.
 * A local page from LoadMessagesBlock is read on Dispatchers.IO unless skipFetch is set. The
 * repository's loadAround or loadLatest is used when no local page is held or that page lacks the
 * anchor. Each loader carries a requestVersion, and only a loader whose version still equals
 * activity.loadVersion applies its result and stops the skeleton.
 */
package app.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatMessageLoader(
    private val initialLoad: Boolean,
    private val activity: ChatActivity,
    private val skipFetch: Boolean,
    private val requestVersion: Int,
    private val loadOlder: Boolean,
    private val scrollToBottom: Boolean
) {
    suspend fun load() {
        // The skeleton animates only on an initial load before any messages are shown. The finally
        // block below stops it.
        if (initialLoad && !activity.messagesLoaded) {
            activity.messageSkeleton.startAnimation()
        }
        val localMessages = if (!skipFetch) {
            withContext(
                Dispatchers.IO,
                LoadMessagesBlock(activity)
            )
        } else {
            null
        }
        try {
            // An anchor is looked up only when fetching older messages with a positive pending
            // jump. Even then it is the pending anchor id, which may itself be null.
            val anchor = if (!skipFetch && loadOlder && activity.pendingJumpPosition > 0) {
                activity.pendingAnchorEventId
            } else {
                null
            }
            val jumpPosition = activity.pendingJumpPosition
            // Without an anchor, a jump of 1 to 80 messages is kept for after the load. The upper
            // limit equals the count passed to loadLatest. For example, a jump of 30 keeps 30,
            // while a jump of 120 becomes 0.
            val pendingScrollBeforeLoad = if (!skipFetch && loadOlder && anchor == null &&
                jumpPosition in 1..80
            ) {
                jumpPosition
            } else {
                0
            }
            // This is true when there is no anchor. With an anchor, it is true only if the local
            // page holds a message with that event id, and false when no local page was read.
            val anchorExistsInLocal = anchor == null ||
                localMessages?.messages?.any { it.eventId == anchor } == true
            // 本地缓存可用且包含锚点时直接使用，否则从仓库加载
            val result = if (localMessages != null && anchorExistsInLocal) {
                Result.success(localMessages)
            } else if (anchor != null) {
                activity.repository.loadAround(activity.conversationId, anchor)
            } else {
                activity.repository.loadLatest(activity.conversationId, 80, null)
            }
            // 已有更新的加载请求，丢弃本次结果
            if (requestVersion != activity.loadVersion) {
                return
            }
            result.onSuccess { page ->
                    val layout = activity.messageRecyclerView.layoutManager as LinearLayoutManager
                    // Both values are taken before setMessages replaces the list, so they describe
                    // what the user was looking at. The last branch below uses them to put the
                    // view back.
                    val hasFirstPage = loadOlder || activity.isAtBottom()
                    val first = layout.findFirstVisibleItemPosition()
                    val firstOffset = layout.findViewByPosition(first)?.top ?: 0
                    activity.adapter.setMessages(
                        page.messages.sortedWith(MessageComparator(4))
                    )
                    activity.hasOlder = page.hasOlder
                    activity.hasNewer = page.hasNewer
                    activity.messagesLoaded = true

                    // The anchor and hasNewer cases raise the jump position to at least 1. For
                    // example, a pending jump of 0 stores 1.
                    when {
                        anchor != null ->
                            activity.pendingScrollPosition = jumpPosition.coerceAtLeast(1)
                        pendingScrollBeforeLoad > 0 ->
                            activity.pendingScrollPosition = pendingScrollBeforeLoad
                        page.hasNewer ->
                            activity.pendingScrollPosition = jumpPosition.coerceAtLeast(1)
                        else ->
                            activity.pendingScrollPosition = 0
                    }
                    activity.refreshEmptyState()

                    when {
                        // The anchored message is placed at the top of the list when the adapter
                        // finds it. Otherwise the scroll is reset. The pending jump is then
                        // cleared so that a later load does not repeat it.
                        anchor != null -> {
                            activity.scrollAnchored = true
                            val index = activity.adapter.indexOfEvent(anchor)
                            if (index >= 0) {
                                layout.scrollToPositionWithOffset(index, 0)
                            } else {
                                activity.resetScroll()
                            }
                            activity.messageRecyclerView.post(ChatUiRunnable(activity, 12))
                            activity.pendingJumpPosition = 0
                            activity.pendingAnchorEventId = null
                        }
                        pendingScrollBeforeLoad > 0 && activity.adapter.messages.isNotEmpty() -> {
                            activity.scrollAnchored = true
                            // The target is counted back from the newest message and then clamped
                            // to a valid index. With 100 messages and a jump of 30, the target is
                            // 70. With 5 messages and a jump of 30, the result -25 becomes 0.
                            val target = (activity.adapter.messages.size - pendingScrollBeforeLoad)
                                .coerceIn(0, activity.adapter.messages.size - 1)
                            layout.scrollToPositionWithOffset(target, 0)
                            activity.messageRecyclerView.post(ChatUiRunnable(activity, 13))
                            activity.pendingJumpPosition = 0
                            activity.pendingAnchorEventId = null
                        }
                        // When the load skipped fetching, loaded older messages, or the list was
                        // already at the bottom, all pending jump state is dropped and the list
                        // jumps to the newest message.
                        skipFetch || hasFirstPage -> {
                            activity.scrollAnchored = false
                            activity.resetScroll()
                            activity.hasNewer = false
                            activity.pendingJumpPosition = 0
                            activity.pendingAnchorEventId = null
                            activity.pendingScrollPosition = 0
                            activity.refreshEmptyState()
                            activity.jumpToBottom()
                            activity.needsBottomScroll = false
                        }
                        // Otherwise the previously first visible item is kept at the same pixel
                        // offset. Its index is clamped in case the new list is shorter.
                        first >= 0 && activity.adapter.messages.isNotEmpty() -> {
                            layout.scrollToPositionWithOffset(
                                first.coerceAtMost(activity.adapter.messages.size - 1),
                                firstOffset
                            )
                        }
                    }

                    // The list is scrolled to the bottom only when a local page was used and
                    // scrollToBottom was requested.
                    if (localMessages != null && anchorExistsInLocal && scrollToBottom) {
                        activity.lifecycleScope.launch { activity.scrollToBottomIfCurrent(requestVersion) }
                    } else if (activity.needsBottomScroll && activity.isAtBottom()) {
                        // needsBottomScroll is cleared after the jump, so this deferred bottom
                        // scroll runs only once.
                        activity.jumpToBottom()
                        activity.needsBottomScroll = false
                    }
                    // onInitialLoaded runs only after the first successful load, guarded by the
                    // initialized flag.
                    if (!activity.initialized) {
                        activity.initialized = true
                        activity.onInitialLoaded()
                    }
                    ChatActivity.updateUi(activity)
            }
            // On failure only a toast is shown. The adapter and the paging flags keep their
            // earlier values.
            result.onFailure {
                Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
            }
        } finally {
            // A stale loader leaves the skeleton alone, so a newer load that started it keeps
            // animating.
            if (requestVersion == activity.loadVersion) {
                activity.messageSkeleton.stopAnimation()
            }
        }
    }
}
