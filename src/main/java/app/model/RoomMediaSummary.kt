/*
 * Counts a room's media by kind, with every count a Long defaulting to 0.
 */
package app.model

data class RoomMediaSummary(
    val images: Long = 0,
    val videos: Long = 0,
    val files: Long = 0,
    val audio: Long = 0
)
