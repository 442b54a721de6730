package app.cache

/**
 * One cached room; updates find it by accountKey and roomId.
 */
data class CachedRoomEntity(
    val accountKey: String,
    val roomId: String,
    val position: Int,
    val payload: String,
)
