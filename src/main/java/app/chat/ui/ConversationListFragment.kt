/*
 * Shows the conversation list and keeps it in step with local actions and realtime events. The
 * conversations field holds the room summaries. Pin, mute and archive changes, and realtime
 * events, replace that list and then call refreshList, which maps each room to a row and submits
 * the rows to the adapter. The loadRequested flag stops a second load from starting while one is
 * running, and setRefreshing writes the same flag. Realtime events reach the fragment only between
 * onResume and onPause, when the listener is registered with EventDispatcher.
 */
package app.chat.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.DispatchingFunction
import app.chat2.ChatRepository
import app.model.ConversationItem
import app.model.RealtimeMessageDeletedEvent
import app.model.RealtimeMessageEvent
import app.model.RoomSummary
import app.notify.EventDispatcher
import app.ui.ChatListAdapter
import app.ui.RoomEventHandler
import com.cysara.changliao.R
import kotlinx.coroutines.launch

class ConversationListFragment : Fragment() {
    lateinit var repository: ChatRepository
    lateinit var adapter: ChatListAdapter
    var progressBar: ProgressBar? = null
    var loadRequested = false
    /**
     * When true, refreshList shows only archived rooms under a back row; otherwise archived rooms
     * fold into one summary row.
     */
    var showingArchived = false
    var networkLoaded = false
    /**
     * Replaced as a whole list on each change, never edited in place, and then shown through
     * refreshList.
     */
    var conversations: List<RoomSummary> = emptyList()

    /**
     * Receives the realtime events that realtimeListener forwards.
     */
    val updateListener = RoomEventHandler(9, this)
    /**
     * Kept in a field so that removeListener in onPause is handed the same instance that
     * addListener got in onResume.
     */
    private val realtimeListener: (String, String) -> Unit = { name, data -> updateListener(name, data) }

    /** Cleared when a load ends; while set, no other load starts. */
    var refreshRequested: Boolean
        get() = loadRequested
        set(value) { loadRequested = value }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_conversation_list, container, false)

    /**
     * The repository and adapter are built before any load starts, because loads and refreshList
     * read them. All three coroutines use the view's lifecycle scope, so they are cancelled when
     * the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = requireContext()
        repository = ChatRepository(context)
        progressBar = view.findViewById(R.id.conversationProgress)
        adapter = ChatListAdapter(DispatchingFunction(16, this), SessionMenuFunction(this))
        view.findViewById<RecyclerView>(R.id.conversationRecycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@ConversationListFragment.adapter
        }
        viewLifecycleOwner.lifecycleScope.launch(block = InitialSessionsLambda(this))
        loadConversations(showError = true)
        viewLifecycleOwner.lifecycleScope.launch(block = ViewLifecycleCollector(this))
    }

    /**
     * onResume also runs right after the first onViewCreated. The load asked for here is skipped
     * while the earlier one still holds loadRequested.
     */
    override fun onResume() {
        super.onResume()
        EventDispatcher.addListener(realtimeListener)
        loadConversations(showError = true)
    }

    override fun onPause() {
        EventDispatcher.removeListener(realtimeListener)
        super.onPause()
    }

    fun loadConversations(showError: Boolean) {
        // Both onViewCreated and onResume call this, so while loadRequested stays set any further
        // call returns without launching another load. A reload posted by an event that lands after the
        // tab's view is gone has nothing to load into.
        if (loadRequested || view == null) return
        // The flag is set before the launch, so a call arriving before the coroutine runs still
        // returns early.
        loadRequested = true
        viewLifecycleOwner.lifecycleScope.launch(block = LoadSessionsLambda(showError, this))
    }

    /**
     * Archive mode puts a back row first, marked pinned and given the largest timestamp, followed
     * by the archived rooms. Main mode shows rooms that are neither archived nor hidden, plus one
     * summary row when any room is archived.
     */
    fun refreshList() {
        val archivedRooms = conversations.filter { it.archived }
        val archivedCount = archivedRooms.size
        if (showingArchived) {
            val backEntry = ConversationItem(
                id = "__archive_back__", name = "返回全部消息", preview = "",
                time = "", unreadCount = 0, avatarColor = R.color.avatar_3,
                isGroup = false, pinned = true, lastMessageTs = Long.MAX_VALUE,
            )
            adapter.submitConversations(listOf(backEntry) + archivedRooms.map { toConversationItem(it) })
        } else {
            val visibleMain = conversations
                .filter { !it.archived && !repository.syncManager.isHidden(it.roomId) }
                .map { toConversationItem(it) }
                .toMutableList()
            // A null timestamp counts as 0, so for archived timestamps 100, null and 250 the room
            // at 250 supplies the summary's preview and time.
            val latest = archivedRooms.maxByOrNull { it.lastMessageTs ?: 0L }
            if (latest != null) {
                // With no body on that latest room, the preview shows the archived count, for
                // example 3 for three archived rooms.
                val preview = latest.lastMessageBody ?: "$archivedCount 个已归档对话"
                val timeText = ChatUtils.formatTime(latest.lastMessageTs)
                val totalUnread = archivedRooms.sumOf { it.unreadCount }
                // The summary is muted only if every archived room is muted. Unread counts are
                // summed across them.
                val allMuted = archivedRooms.all { it.muted }
                visibleMain.add(
                    ConversationItem(
                        id = "__archived_messages__", name = "已归档消息", preview = preview,
                        time = timeText, unreadCount = totalUnread,
                        avatarColor = R.color.avatar_3, isGroup = false,
                        muted = allMuted, lastMessageTs = latest.lastMessageTs ?: 0L,
                    ),
                )
            }
            adapter.submitConversations(visibleMain)
        }
    }

    fun toConversationItem(room: RoomSummary): ConversationItem {
        val myUserId = repository.prefs.username
        val parsedSender = ChatUtils.extractSenderName(room.lastMessageSender)
        val fallbackName = if (parsedSender != myUserId) parsedSender else null
        val displayName = when {
            room.otherMemberCancelled -> "已销号"
            room.title != null && !room.title.startsWith("!") -> room.title
            else -> room.name?.takeIf { it.isNotBlank() } ?: fallbackName ?: room.roomId
        }
        val draftText = repository.syncManager.draftFor(room.roomId).trim()
        val isGroup = !room.direct
        val senderLabel = buildSenderLabel(
            sender = room.lastMessageSender, senderName = room.lastMessageSenderName,
            text = room.lastMessageBody.orEmpty(), isRoomMessage = isGroup,
        )
        // A saved draft replaces the message preview completely, so the mention marker appears
        // only when there is no draft.
        val previewSection = if (draftText.isNotEmpty()) "草稿：$draftText" else "${if (room.mentioned) "[群内有人@你] " else ""}$senderLabel"
        // The avatar color is hashed from the chosen display name, so rooms showing the same name
        // get the same color.
        return ConversationItem(
            id = room.roomId, name = displayName, preview = previewSection,
            time = ChatUtils.formatTime(room.lastMessageTs), unreadCount = room.unreadCount,
            firstUnreadEventId = room.firstUnreadEventId, avatarColor = ChatUtils.avatarColor(displayName),
            avatarUrl = room.avatarUrl, isGroup = isGroup, pinned = room.pinned,
            muted = room.muted, archived = room.archived,
            accountCancelled = room.otherMemberCancelled, lastMessageTs = room.lastMessageTs ?: 0L,
        )
    }

    fun buildSenderLabel(sender: String?, senderName: String?, text: String, isRoomMessage: Boolean): String {
        if (!isRoomMessage || text.isBlank()) return text
        val prefix = when {
            repository.isOwnUser(sender) -> "您"
            !senderName.isNullOrBlank() -> senderName.trim()
            else -> ChatUtils.extractSenderName(sender)?.takeIf { it.isNotBlank() } ?: "群成员"
        }
        return "$prefix：$text"
    }

    /**
     * The local copy is changed and redrawn before the server update is launched, so the row
     * reflects the change at once. A null argument keeps that setting as it is, and only the room
     * whose id equals item.id is touched.
     */
    fun updateConversation(
        item: ConversationItem, pinned: Boolean? = null,
        muted: Boolean? = null, archived: Boolean? = null,
    ) {
        conversations = conversations.map { room ->
            if (room.roomId != item.id) room
            else room.copy(
                pinned = pinned ?: room.pinned, muted = muted ?: room.muted,
                archived = archived ?: room.archived,
            )
        }
        refreshList()
        viewLifecycleOwner.lifecycleScope.launch(block = SessionSettingUpdateLambda(this, item, pinned, muted, archived))
    }

    fun updateSession(item: ConversationItem, pinned: Boolean? = null, muted: Boolean? = null, archived: Boolean? = null) =
        updateConversation(item, pinned, muted, archived)

    /**
     * The list is not changed here; any removal is left to the task.
     */
    fun deleteSession(item: ConversationItem) {
        viewLifecycleOwner.lifecycleScope.launch { DeleteSessionTask(this@ConversationListFragment, item).run() }
    }

    /**
     * Writes the same flag that loadConversations checks, so passing false lets the next load run.
     * Passing true does not show the progress bar.
     */
    fun setRefreshing(refreshing: Boolean) {
        refreshRequested = refreshing
        if (!refreshing) progressBar?.visibility = View.GONE
    }

    fun reload(showError: Boolean) = loadConversations(showError)

    /**
     * Event-driven reloads pass showError as false.
     */
    fun reloadRooms() = loadConversations(showError = false)

    /** A room deleted on the server leaves the list; a cleared history empties its preview. */
    fun onRoomRemoved(event: RealtimeMessageDeletedEvent, eventName: String) {
        // Any event name other than "room_deleted" takes the clearing path.
        conversations = if (eventName == "room_deleted") {
            conversations.filterNot { it.roomId == event.roomId }
        } else {
            conversations.map { if (it.roomId == event.roomId) it.copy(lastMessageBody = null, lastMessageSender = null, lastMessageSenderName = null, unreadCount = 0) else it }
        }
        refreshList()
    }

    /** A new or edited message updates its room's preview at once; an unknown room reloads the list. */
    fun onRoomMessage(event: RealtimeMessageEvent, eventName: String) {
        val room = conversations.firstOrNull { it.roomId == event.roomId }
        // A room that is not in the list has no summary to patch, so the whole list is reloaded.
        // That reload is skipped if a load is already running.
        if (room == null) {
            reloadRooms()
            return
        }
        val message = event.message
        val own = repository.isOwnUser(message.sender)
        // A null body or timestamp keeps the old value, but the sender fields are overwritten as
        // given. Unread rises only for "message" events from others, for example from 2 to 3;
        // other event names leave it unchanged.
        val updated = room.copy(
            lastMessageBody = message.body ?: room.lastMessageBody,
            lastMessageSender = message.sender,
            lastMessageSenderName = message.senderName,
            lastMessageTs = message.timestamp ?: room.lastMessageTs,
            unreadCount = if (eventName == "message" && !own) room.unreadCount + 1 else room.unreadCount,
        )
        // The updated room is moved to the front of the list.
        conversations = listOf(updated) + conversations.filterNot { it.roomId == event.roomId }
        refreshList()
    }
}
