/*
 * Groups room media items into one page with a flag for further pages.
 */
package app.model

/**
 * Without arguments this is an empty page with hasMore false.
 */
data class RoomMediaPage(
    val items: List<RoomMediaItem> = emptyList(),
    val hasMore: Boolean = false
)
