package app.chat2

import android.content.Context
import android.net.Uri
import app.chat.ui.ConversationListFragment
import app.media.AppState
import app.media3.NotifyReadyRunnable
import app.media3.VideoCache
import app.model.RealtimeMessageDeletedEvent
import app.model.RealtimeMessageEvent
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * One Runnable serving several jobs chosen by kind: 0 a message-cache write, 1 a video thumbnail,
 * 2 and 3 the conversation list after a message or a cleared/deleted room. Each branch casts
 * target, extra and arg to its own types, so a kind paired with the wrong objects fails with
 * ClassCastException when run.
 */
class DispatchTask(val target: Any?, val extra: Any?, val arg: Any?, val kind: Int) : Runnable {

    /**
     * Same fields in a different parameter order, with arg limited to a String.
     */
    constructor(kind: Int, target: Any?, extra: Any?, arg: String?) : this(target, extra, arg, kind)

    override fun run() {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                LocalMessageCache.writeAndReloadEntry(
                    target as LocalMessageCache,
                    extra as Function1<app.cache.MessageDao, Unit>,
                    arg as String,
                )
            }
            1 -> {
                val context = target as Context
                val url = arg as String
                @Suppress("UNCHECKED_CAST")
                val fileUri = extra as Pair<File, Uri>
                val mainHandler = VideoCache.mainHandler
                // Generation is skipped when the counter is positive or the lock is not acquired within 15 seconds
                val result = if (VideoCache.activePlayers.get() <= 0) {
                    val lock = VideoCache.downloadLock
                    // An interrupted wait is caught and counts as not getting the lock, so no
                    // thumbnail is made.
                    val hasLock = runCatching { lock.tryLock(15L, TimeUnit.SECONDS) }.getOrDefault(false)
                    if (hasLock) {
                        try {
                            // Checked again after taking the lock because the counter may have
                            // become positive while this thread waited.
                            if (VideoCache.activePlayers.get() <= 0) {
                                VideoCache.generateThumbnail(context, url, fileUri.first, fileUri.second)
                            } else {
                                null
                            }
                        } finally {
                            lock.unlock()
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
                // Removing the entry under the lock means each registered callback list is taken
                // and notified only once, even when result is null.
                val callbacks = synchronized(VideoCache.lock) {
                    VideoCache.readyCallbacks.remove(url)
                }.orEmpty()
                if (callbacks.isNotEmpty()) {
                    mainHandler.post(NotifyReadyRunnable(callbacks, result, 0))
                }
            }
            2 -> {
                val fragment = target as ConversationListFragment
                val event = extra as RealtimeMessageEvent
                // A null or any other arg counts as not incoming, so the unread count is left
                // unchanged.
                val isIncomingMessage = (arg as String?) == "message"
                val message = event.message
                // A message without a timestamp is treated as sent now, so it always sorts as the
                // newest.
                val timestamp = message.timestamp ?: System.currentTimeMillis()
                val room = fragment.conversations.find { it.roomId == event.roomId }
                // Without a body, a fixed label is chosen by msgtype; unknown types get an empty
                // preview.
                val body = message.body ?: when (message.msgtype) {
                    "m.album" -> "[\u76f8\u518c]"
                    "m.audio" -> "[\u8bed\u97f3]"
                    "m.gif" -> "[GIF \u52a8\u6001\u56fe]"
                    "m.image" -> "[\u56fe\u7247]"
                    "m.video" -> "[\u89c6\u9891]"
                    else -> ""
                }
                // The list shows the body itself; the sender label is drawn from the sender
                // fields when the row is built.
                // Unread grows only for incoming messages from other users in a room that is not
                // currently open.
                val shouldIncrementUnread =
                    isIncomingMessage && !fragment.repository.isOwnUser(message.sender) && AppState.activeRoomId != event.roomId
                val roomId = event.roomId
                val items = fragment.conversations.toMutableList()
                val itemIndex = items.indexOfFirst { it.roomId == roomId }
                // A room missing from the list is not added here; the list reload brings it.
                if (itemIndex >= 0) {
                    val item = items[itemIndex]
                    when {
                        // A repeated event refreshes the preview only; position and unread count
                        // stay.
                        item.lastMessageTs == timestamp -> {
                            if (item.lastMessageBody != body) {
                                items[itemIndex] = item.copy(lastMessageBody = body)
                                fragment.conversations = items
                                fragment.refreshList()
                            }
                        }
                        // An older event is ignored.
                        timestamp > (item.lastMessageTs ?: 0L) -> {
                            val updated = item.copy(
                                lastMessageBody = body,
                                lastMessageSender = message.sender,
                                lastMessageSenderName = message.senderName,
                                unreadCount = if (shouldIncrementUnread) item.unreadCount + 1 else item.unreadCount,
                                lastMessageTs = timestamp,
                            )
                            // Removed before searching for pins so the item's own old slot is not
                            // counted. Example: [P, P, A, B] with B unpinned gives [P, P, A], last
                            // pin at 1, so B goes to 2.
                            items.removeAt(itemIndex)
                            // Pinned items go to the top, others right after the last pinned item
                            val insertPosition = if (updated.pinned) {
                                0
                            } else {
                                val previousPinnedIndex = items.indexOfLast { it.pinned }
                                if (previousPinnedIndex >= 0) previousPinnedIndex + 1 else 0
                            }
                            items.add(insertPosition.coerceAtLeast(0), updated)
                            fragment.conversations = items
                            fragment.refreshList()
                        }
                    }
                }
            }
            3 -> {
                val isDeletionEvent = (arg as String?) == "room_deleted"
                val fragment = target as ConversationListFragment
                val event = extra as RealtimeMessageDeletedEvent
                // room_deleted drops the room; any other arg keeps it but clears its last message
                // and unread count.
                val conversations = if (isDeletionEvent) {
                    fragment.conversations.filter { it.roomId != event.roomId }
                } else {
                    fragment.conversations.map { conversation ->
                        if (conversation.roomId == event.roomId) {
                            conversation.copy(
                                lastMessageBody = null,
                                lastMessageSender = null,
                                lastMessageSenderName = null,
                                unreadCount = 0,
                            )
                        } else {
                            conversation
                        }
                    }
                }
                fragment.conversations = conversations
                fragment.refreshList()
            }
        }
    }
}
