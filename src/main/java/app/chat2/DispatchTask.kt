package app.chat2

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.net.Uri
import android.util.ArrayMap
import android.util.Log
import android.view.Surface
import app.media.CameraHelper
import app.camera.Holder
import app.camera.session.SurfaceProvider
import app.chat.ui.ChatUtils
import app.chat.ui.ConversationListFragment
import app.core.MediaIntentFactory
import app.media3.NotifyReadyRunnable
import app.media3.VideoCache
import app.model.RealtimeMessageDeletedEvent
import app.model.RealtimeMessageEvent
import app.net.CallWrapper
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.webrtc.EglRenderer
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame
import retrofit2.Callback
import retrofit2.DefaultCallAdapterFactory
import retrofit2.Response

/**
 * One Runnable serving several jobs chosen by kind. Each branch casts target, extra and arg to its
 * own types, so a kind paired with the wrong objects fails with ClassCastException when run.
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
                    extra as Function1<LocalMessageCache, MessageEntry?>,
                    arg as String,
                )
            }
            1 -> {
                val context = target as Context
                val roomId = arg as String
                @Suppress("UNCHECKED_CAST")
                val fileUri = extra as Pair<File, Uri>
                val mainHandler = VideoCache.mainHandler
                // Generation is skipped when the counter is positive or the lock is not acquired within 15 seconds
                val result = if (VideoCache.counter.get() <= 0) {
                    val lock = VideoCache.downloadLock
                    // An interrupted wait is caught and counts as not getting the lock, so no
                    // thumbnail is made.
                    val hasLock = runCatching { lock.tryLock(15L, TimeUnit.SECONDS) }.getOrDefault(false)
                    if (hasLock) {
                        try {
                            // Checked again after taking the lock because the counter may have
                            // become positive while this thread waited.
                            if (VideoCache.counter.get() <= 0) {
                                VideoCache.generateThumbnail(context, roomId, fileUri.first, fileUri.second)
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
                    VideoCache.readyCallbacks.remove(roomId)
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
                val preview = fragment.buildSenderLabel(
                    senderId = message.sender,
                    senderName = message.senderName,
                    body = body,
                    showSenderLabel = room?.direct == false,
                )
                // Unread grows only for incoming messages from other users in a room that is not
                // currently open.
                val shouldIncrementUnread =
                    isIncomingMessage && !fragment.repository.isOwnUser(message.sender) && MediaIntentFactory.activeRoomId != event.roomId
                val adapter = fragment.adapter
                val roomId = event.roomId
                val eventId = message.eventId
                val items = adapter.items
                val itemIndex = items.indexOfFirst { it.id == roomId }
                // A room missing from the adapter is not added; only the empty state is cleared.
                if (itemIndex < 0) {
                    fragment.updateEmptyState(false)
                } else {
                    val item = items[itemIndex]
                    when {
                        // A repeated event refreshes the preview only; position and unread count
                        // stay.
                        item.lastEventId == eventId -> {
                            if (item.preview != preview) {
                                items[itemIndex] = item.copy(preview = preview)
                                adapter.notifyItemChanged(itemIndex)
                            }
                        }
                        // An older or same-time event with a different id is ignored.
                        timestamp > item.lastMessageTs -> {
                            val updated = item.copy(
                                preview = preview,
                                timeText = ChatUtils.formatTime(timestamp),
                                unreadCount = if (shouldIncrementUnread) item.unreadCount + 1 else item.unreadCount,
                                lastMessageTs = timestamp,
                                lastEventId = eventId,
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
                            // Full refresh because the item may have moved.
                            adapter.notifyDataSetChanged()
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
                                lastMessage = null,
                                lastMessageType = null,
                                lastSenderName = null,
                                unreadCount = 0,
                            )
                        } else {
                            conversation
                        }
                    }
                }
                fragment.conversations = conversations
                fragment.refreshList()
                fragment.updateEmptyState(false)
            }
            4 -> {
                val latch = extra as CountDownLatch
                EglRenderer.f(target as EglRenderer, latch, arg as EglRenderer.FrameListener)
            }
            5 -> {
                val latch = extra as CountDownLatch
                EglRenderer.b(target as EglRenderer, latch, arg as EglRenderer.RenderListener)
            }
            6 -> {
                val fileRenderer = target as VideoFileRenderer
                val i420Buffer = extra as VideoFrame.I420Buffer
                val videoFrame = arg as VideoFrame
                VideoFileRenderer.d(fileRenderer, i420Buffer, videoFrame)
            }
            7 -> {
                // Cancellation is checked at delivery time, so a cancelled call reports an
                // IOException instead of its response.
                @Suppress("UNCHECKED_CAST")
                val call = (target as CallWrapper).delegate as DefaultCallAdapterFactory.ExecutorCallbackCall<Any?>
                val canceled = call.delegate.isCanceled
                @Suppress("UNCHECKED_CAST")
                val callback = extra as Callback<Any?>
                if (canceled) {
                    callback.onFailure(call, IOException("Canceled"))
                } else {
                    @Suppress("UNCHECKED_CAST")
                    callback.onResponse(call, arg as Response<Any?>)
                }
            }
            8 -> {
                @Suppress("UNCHECKED_CAST")
                val call = (target as CallWrapper).delegate as DefaultCallAdapterFactory.ExecutorCallbackCall<Any?>
                @Suppress("UNCHECKED_CAST")
                val callback = extra as Callback<Any?>
                callback.onFailure(call, arg as Throwable)
            }
            9 -> {
                val metadata = (target as Holder)
                val tracker = metadata.callbackRegistry
                @Suppress("UNCHECKED_CAST")
                (tracker.listeners as HashSet<Any?>).add(arg)
                @Suppress("UNCHECKED_CAST")
                (tracker.executors as ArrayMap<Any?, Executor>).put(arg, extra as Executor)
            }
            10 -> {
                (target as SurfaceProvider).listener.onSurfacePrepared(
                    extra as CameraCaptureSession,
                    arg as Surface,
                )
            }
            else -> {
                val helper = target as CameraHelper
                Log.d("RequestMonitor", "RequestListener $extra done $helper")
                @Suppress("UNCHECKED_CAST")
                (helper.delegate as MutableList<Any?>).remove(arg)
            }
        }
    }
}
