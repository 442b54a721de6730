/*
 * A row of cached_messages, keyed by account, room and event. The index on accountKey, roomId and
 * timestamp matches the room-scoped timestamp range deletes.
 */
package app.cache

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "cached_messages",
    primaryKeys = ["accountKey", "roomId", "eventId"],
    indices = [Index(value = ["accountKey", "roomId", "timestamp"])],
)
data class CachedMessageEntity(
    val timestamp: Long,
    val accountKey: String,
    val roomId: String,
    val eventId: String,
    val payload: String,
)
