package app.cache

/**
 * One cached event; updates find it by accountKey, roomId and eventId.
 */
data class CachedMessageEntity(
    val accountKey: String,
    val roomId: String,
    val eventId: String,
    val timestamp: Long,
    val payload: String,
)
