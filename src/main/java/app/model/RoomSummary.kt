/*
 * Holds one room's summary as immutable data: ids and names, the other member, the latest message,
 * unread and mention state, and display flags.
 */
package app.model

/**
 * Eight fields have no default and must be passed; the rest default to null, zero or false.
 */
data class RoomSummary(
    val roomId: String,
    val name: String?,
    val title: String?,
    val direct: Boolean,
    val avatarUrl: String? = null,
    val otherMemberId: String?,
    val otherMemberUserId: Long? = null,
    val otherMemberCancelled: Boolean = false,
    val lastMessageBody: String?,
    val lastMessageSender: String?,
    val lastMessageSenderName: String? = null,
    val lastMessageTs: Long?,
    val readPts: Long = 0,
    val unreadCount: Int = 0,
    val firstUnreadEventId: String? = null,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
    val online: Boolean = false,
    val mentioned: Boolean = false,
    val latestMentionEventId: String? = null
)
