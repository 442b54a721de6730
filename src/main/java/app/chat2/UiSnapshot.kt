package app.chat2

import app.model.RoomSummary as ChatRoom

/**
 * As a data class, equality and copy cover all five fields, pts included.
 */
data class UiSnapshot(
    val account: String,
    val rooms: List<ChatRoom>,
    val drafts: Map<String, String>,
    val hidden: Set<String>,
    val pts: Long
)
