/*
 * Describes one media entry in a room, where every field has a default value.
 */
package app.model

/**
 * Every field except albumIndex is nullable and defaults to null, so a bare constructor call
 * yields an empty item with albumIndex 0.
 */
data class RoomMediaItem(
    val eventId: String? = null,
    val roomId: String? = null,
    val mediaUrl: String? = null,
    val thumbnailUrl: String? = null,
    val msgtype: String? = null,
    val mimeType: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val albumIndex: Int = 0,
    val timestamp: Long? = null,
    val sender: String? = null,
    val senderName: String? = null,
    val body: String? = null
)
