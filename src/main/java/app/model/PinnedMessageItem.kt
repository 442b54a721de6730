/*
 * Describes one pinned message by event, room and sender; body, type, media and time may be null.
 */
package app.model

data class PinnedMessageItem(
    val eventId: String,
    val roomId: String,
    val sender: String,
    val body: String?,
    val msgtype: String?,
    val mediaUrl: String?,
    val timestamp: Long?
)
