/*
 * Refreshes a chat screen from the room list. It finds the current room, records the other member,
 * group flag and pending mention, and sets the title. For group chats it then loads room info to
 * apply mute state, member count and mentionable names. The passed button is shown only for direct
 * rooms with a known other member. If the room list fails, nothing changes.
 */
package app.ui

import android.view.View
import android.widget.ImageButton
import com.cysara.changliao.ChatActivity

class ChatRoomStateLoader(
    private val activity: ChatActivity,
    private val button: ImageButton,
) : SuspendFunction<Unit> {
    override suspend fun run() {
        activity.repository.listRooms().getOrNull().let { rooms ->
            if (rooms != null) {
                // If the current room is absent, the other member becomes null and the group flag
                // false.
                val selectedRoom = rooms.firstOrNull { it.roomId == activity.roomId }
                activity.otherMemberUserId = selectedRoom?.otherMemberUserId
                activity.isGroupChat = selectedRoom?.direct == false
                // A mention is kept only when the room is mentioned, has unread messages, and the
                // user is not already at the bottom of a fully loaded timeline; for example, an
                // unreadCount of 0 yields null.
                val mentionEventId = if (selectedRoom == null || !selectedRoom.mentioned || selectedRoom.unreadCount <= 0 || activity.timelineLoaded && !activity.hasNewerPage && activity.isAtBottom()) {
                    null
                } else {
                    selectedRoom.latestMentionEventId
                }
                activity.pendingMentionEventId = mentionEventId
                // Titles containing '!' are skipped in favour of the name; if both are blank or
                // missing, the title is left unchanged.
                val roomTitle = selectedRoom?.title?.takeIf { it.isNotBlank() && "!" !in it }
                    ?: selectedRoom?.name?.takeIf { it.isNotBlank() }
                if (roomTitle != null) {
                    activity.setChatTitle(roomTitle)
                }
                if (activity.pendingJumpTarget != null) {
                    activity.jumpToPendingTarget()
                }
                // The adapter may not have been created yet
                val loadedAdapter = try {
                    activity.adapter
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                loadedAdapter?.notifyDataSetChanged()
                if (activity.isGroupChat) {
                    activity.repository.getRoomInfo(activity.roomId, false).onSuccess {
                        activity.groupInfo = it
                        activity.applyAllMuted(it.allMuted)
                        activity.chatMemberCountText.text = "${it.memberCount} 位成员"
                        activity.chatMemberCountText.visibility = View.VISIBLE
                        activity.chatMemberCountText.setOnClickListener(ChatClickListener(activity, 16))
                        activity.adapter.mentionedNames = it.members.flatMap { member ->
                            listOfNotNull(member.displayName, member.username)
                        }.toSet()
                        activity.adapter.notifyDataSetChanged()
                    }
                }
                if (!activity.isGroupChat) {
                    activity.applyAllMuted(false)
                }
                button.visibility = if (selectedRoom?.direct == true && activity.otherMemberUserId != null) View.VISIBLE else View.GONE
            }
        }
    }
}
