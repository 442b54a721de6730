/*
 * A row of cached_rooms, one per account and room, holding a position and a text payload.
 */
package app.cache

import androidx.room.Entity

@Entity(tableName = "cached_rooms", primaryKeys = ["accountKey", "roomId"])
data class CachedRoomEntity(
    val position: Int,
    val accountKey: String,
    val roomId: String,
    val payload: String,
)
