/*
 * Dispatches realtime events and UI callbacks to one screen or fragment, chosen by an integer kind
 * fixed at construction. Each branch casts target, first and second to the types that kind
 * expects, so a mismatch throws ClassCastException. Kind 0 decodes realtime JSON for the open
 * chat: it updates the repository on the calling thread, then posts list changes with
 * runOnUiThread. Kind 6 returns whichever of two events is newer. Every other kind returns Unit,
 * and any kind outside 0 to 8 is handled as the conversation list.
 */
package app.ui

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.api.ApiClient
import app.chat.ui.AccountFragment
import app.chat.ui.ContactsFragment
import app.chat.ui.ConversationListFragment
import app.model.RealtimeMessageDeletedEvent
import app.model.RealtimeMessageEvent
import app.model.RealtimeMessagePinsEvent
import app.model.RealtimeReceiptEvent
import app.model.RoomMediaItem
import app.model.UserSummary
import app.notify.EventDispatcher
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.ForwardPickerActivity
import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.MainActivity
import com.cysara.changliao.RoomMediaActivity
import com.cysara.changliao.UserDetailActivity
import com.cysara.changliao.UserSearchActivity
import kotlinx.coroutines.launch

/**
 * The kind decides the branch taken on every invocation. Target must be the matching screen,
 * fragment or event for that kind: ForwardPickerActivity for 1, ChatActivity for 0,
 * IncomingCallActivity for 2, and so on.
 */
class RoomEventHandler(
    private val kind: Int,
    private val target: Any?,
) : (Any?, Any?) -> Any? {

    /**
     * The else arm catches every kind not listed, including negative ones, and treats target as a
     * ConversationListFragment.
     */
    override fun invoke(first: Any?, second: Any?): Any? = when (kind) {
        // Kind 1 adds or removes the room id from the picker selection, then refreshes the confirm
        // button after every toggle, whether it was checked or unchecked.
        1 -> {
            val roomId = first as String
            val checked = second as Boolean
            val activity = target as ForwardPickerActivity
            if (checked) {
                activity.selectedItems.add(roomId)
            } else {
                activity.selectedItems.remove(roomId)
            }
            activity.updateConfirmButton()
            Unit
        }
        0 -> {
            val type = first as String
            val json = second as String
            val activity = target as ChatActivity

            // Any exception raised while parsing or handling here is swallowed, so malformed JSON
            // or a missing field silently drops the event. Exceptions inside runOnUiThread blocks
            // are caught only if this call already runs on the UI thread.
            try {
                when (type) {
                    "message" -> {
                        val event = ApiClient.instance.gson.fromJson(
                            json, RealtimeMessageEvent::class.java,
                        )
                        // Events for other rooms are ignored by this screen.
                        if (event.roomId == activity.roomId) {
                            // Skip events the user deleted locally
                            if (!activity.repository.isDeletedLocally(
                                    activity.roomId, event.message.eventId)) {
                                // The message is stored before the list is touched, so the
                                // repository holds it even if the UI update never runs.
                                activity.repository.sendRoomMessage(activity.roomId, event.message)
                                activity.runOnUiThread {
                                    // The lookup runs on the UI thread against the current list. A
                                    // duplicate delivery of a known eventId only redraws that row,
                                    // and a new eventId is appended and scrolled to.
                                    val existingIndex = activity.messageAdapter.currentList
                                        .indexOfFirst { it.eventId == event.message.eventId }
                                    if (existingIndex >= 0) {
                                        activity.adapter.notifyItemChanged(existingIndex)
                                    } else {
                                        // Builds a new list with the message at the end; for
                                        // example, ten rows become eleven and the list scrolls to
                                        // the eleventh.
                                        activity.adapter.submitList(activity.messageAdapter.currentList + event.message)
                                        activity.scrollToBottom()
                                    }
                                }
                            }
                        }
                    }
                    "message_updated" -> {
                        val event = ApiClient.instance.gson.fromJson(
                            json, RealtimeMessageEvent::class.java,
                        )
                        if (event.roomId == activity.roomId) {
                            // Updates skip the isDeletedLocally check, so they are stored every
                            // time.
                            activity.repository.sendRoomMessage(activity.roomId, event.message)
                            activity.runOnUiThread {
                                val index = activity.messageAdapter.currentList
                                    .indexOfFirst { it.eventId == event.message.eventId }
                                if (index >= 0) {
                                    // The row takes the updated message (a recall becomes its
                                    // notice). If no row matches, nothing is redrawn.
                                    activity.adapter.messages[index] = event.message
                                    activity.adapter.notifyItemChanged(index, event.message)
                                }
                            }
                        }
                    }
                    "message_deleted" -> {
                        val deleted = ApiClient.instance.gson.fromJson(
                            json, RealtimeMessageDeletedEvent::class.java,
                        )
                        if (deleted.roomId == activity.roomId) {
                            // The message leaves local storage first, then the list is resubmitted
                            // without it. An unknown eventId resubmits the list unchanged.
                            activity.repository.syncManager.removeMessage(
                                activity.roomId, deleted.eventId)
                            activity.runOnUiThread {
                                activity.adapter.submitList(
                                    activity.messageAdapter.currentList.filterNot {
                                        it.eventId == deleted.eventId })
                            }
                        }
                    }
                    "receipt" -> {
                        val receipt = ApiClient.instance.gson.fromJson(
                            json, RealtimeReceiptEvent::class.java,
                        )
                        // Receipts whose reader is the signed-in account are skipped, so only
                        // other members' reads update the delivered state and the local read mark.
                        if (receipt.roomId == activity.roomId &&
                            receipt.reader != activity.repository.prefs.matrixUserId
                        ) {
                            activity.runOnUiThread {
                                activity.adapter.updateDeliveredTo(receipt)
                            }
                            // Also update local read status
                            activity.repository.syncManager.markReadUpTo(
                                activity.roomId, receipt.eventId)
                        }
                    }
                    "message_pins" -> {
                        val pins = ApiClient.instance.gson.fromJson(
                            json, RealtimeMessagePinsEvent::class.java,
                        )
                        if (pins.roomId == activity.roomId) {
                            activity.runOnUiThread { activity.adapter.updatePins(pins) }
                        }
                    }
                    "conversation_updated" -> {
                        // The pin state is refreshed at once on the UI thread, while the title
                        // update waits for the room list fetch.
                        activity.runOnUiThread {
                            activity.adapter.observePinState()
                        }
                        // Runs in the activity's lifecycle scope. If the fetch fails, getOrNull
                        // yields null and orEmpty turns it into an empty list, so no room is
                        // found.
                        activity.lifecycleScope.launch {
                            val rooms = activity.repository.listRooms().getOrNull().orEmpty()
                            val room = rooms.find {
                                    it.roomId == activity.roomId
                                }
                            // Title wins over name. If the room is missing or both are null, the
                            // coroutine returns and the chat title stays as it was.
                            val name = room?.title ?: room?.name ?: return@launch
                            activity.setChatTitle(name)
                        }
                    }
                    "messages_synced" -> {
                        activity.runOnUiThread {
                            activity.adapter.updatePinState(activity.roomId)
                        }
                    }
                    "friend_updated" -> {
                        activity.runOnUiThread {
                            activity.adapter.notifyDataSetChanged()
                        }
                    }
                    "history_cleared" -> {
                        val deleted = ApiClient.instance.gson.fromJson(
                            json, RealtimeMessageDeletedEvent::class.java,
                        )
                        if (deleted.roomId == activity.roomId) {
                            // The local store for the room is cleared and the list emptied, while
                            // the screen itself stays open. The room_deleted branch below does the
                            // same.
                            activity.repository.syncManager.clearRoom(activity.roomId)
                            activity.runOnUiThread {
                                activity.adapter.submitList(emptyList())
                            }
                        }
                    }
                    "room_deleted" -> {
                        val deleted = ApiClient.instance.gson.fromJson(
                            json, RealtimeMessageDeletedEvent::class.java,
                        )
                        if (deleted.roomId == activity.roomId) {
                            activity.repository.syncManager.clearRoom(activity.roomId)
                            activity.runOnUiThread {
                                activity.adapter.submitList(emptyList())
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            }
            Unit
        }
        2 -> {
            val name = first as String
            val data = second as String
            val activity = target as IncomingCallActivity
            // Signalling messages are passed unchanged to the call screen on the UI thread.
            activity.runOnUiThread { activity.onSignalingMessage(name, data) }
            Unit
        }
        3 -> {
            val eventName = first as String
            val payload = second as String
            val activity = target as MainActivity
            activity.runOnUiThread {
                activity.handleCallState(eventName, payload)
            }
            Unit
        }
        // ── RoomMediaActivity ───────────────────────────────────────
        4 -> {
            val item = first as RoomMediaItem
            val view = second as TextView
            (target as RoomMediaActivity).bindMediaItem(item, view)
            Unit
        }
        // ── UserSearchActivity ──────────────────────────────────────
        5 -> {
            val user = first as UserSummary
            val code = second as String
            val activity = target as UserSearchActivity
            // Opens the user's detail page, passing the code, false and the search origin
            // constant.
            activity.startActivity(UserDetailActivity.intent(activity, user, code, false, UserDetailActivity.FROM_SEARCH))
            Unit
        }
        // Kind 6 chooses the newer of two events. A null other event or a null timestamp counts as
        // Long.MIN_VALUE, and ties keep current. For example, current at 1000 against other at 900
        // returns current; a null other also returns current, since 1000 >= MIN_VALUE.
        6 -> {
            val _ignore = first as String
            val other = second as RealtimeMessageEvent?
            val current = target as RealtimeMessageEvent
            val otherTime = other?.message?.timestamp ?: Long.MIN_VALUE
            val currentTime = current.message.timestamp ?: Long.MIN_VALUE
            // When both timestamps are missing, MIN_VALUE >= MIN_VALUE holds and current is
            // returned.
            if (currentTime >= otherTime) current else other
        }
        7 -> {
            val eventType = first as String
            val _ignore = second as String
            // Only these three event types refresh the contacts badge. The refresh is skipped when
            // the fragment has no activity.
            when (eventType) {
                "friend_request", "friend_accepted", "friend_updated" -> {
                    val host = target as ContactsFragment
                    host.activity?.runOnUiThread { host.refreshPendingBadge() }
                }
            }
            Unit
        }
        8 -> {
            val eventType = first as String
            val _ignore = second as String
            // Unlike kind 7, friend_updated does not refresh the account badge here.
            when (eventType) {
                "friend_request", "friend_accepted" -> {
                    val host = target as AccountFragment
                    host.activity?.runOnUiThread { host.updateBadge() }
                }
            }
            Unit
        }
        else -> {
            val eventName = first as String
            val data = second as String
            val fragment = target as ConversationListFragment
            when (eventName) {
                "room_deleted", "history_cleared" -> {
                    // runCatching turns a parse failure into null, so the event is dropped without
                    // any try block around the branch.
                    val deleted = runCatching {
                        ApiClient.instance.gson.fromJson(data, RealtimeMessageDeletedEvent::class.java)
                    }.getOrNull()
                    if (deleted != null) {
                        // The local store is cleared and the room leaves
                        // EventDispatcher.trackedRooms before the fragment is told. The event name
                        // is passed on so the fragment can tell a deleted room from a cleared
                        // history.
                        fragment.repository.syncManager.clearRoom(deleted.roomId)
                        EventDispatcher.trackedRooms.remove(deleted.roomId)
                        fragment.activity?.runOnUiThread { fragment.onRoomRemoved(deleted, eventName) }
                    }
                }
                "conversation_updated", "message_deleted", "friend_updated" -> {
                    // These events reload the whole room list instead of patching single rows.
                    fragment.activity?.runOnUiThread { fragment.reloadRooms() }
                }
                "message_updated", "message" -> {
                    val event = runCatching {
                        ApiClient.instance.gson.fromJson(data, RealtimeMessageEvent::class.java)
                    }.getOrNull()
                    if (event != null) {
                        // For every message or update, in any room, restoreRoom is called for its
                        // room before the message is stored, and only then is the fragment
                        // notified on the UI thread.
                        fragment.repository.syncManager.restoreRoom(event.roomId)
                        fragment.repository.sendRoomMessage(event.roomId, event.message)
                        fragment.activity?.runOnUiThread { fragment.onRoomMessage(event, eventName) }
                    }
                }
            }
            Unit
        }
    }
}
