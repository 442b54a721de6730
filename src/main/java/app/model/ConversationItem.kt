package app.model

/**
 * One row of the conversation list: a room, or one of the two archive rows
 * ("__archived_messages__", "__archive_back__"). avatarColor is a colour resource id.
 */
data class ConversationItem(
    val id: String,
    val name: String,
    val preview: String = "",
    val time: String = "",
    val unreadCount: Int = 0,
    val firstUnreadEventId: String? = null,
    val avatarColor: Int,
    val avatarUrl: String? = null,
    val isGroup: Boolean = false,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
    val accountCancelled: Boolean = false,
    val lastMessageTs: Long = 0L,
)
