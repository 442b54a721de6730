package app.cache

import androidx.room.Dao

/**
 * The message cache's queries (tables cached_messages, cached_rooms, deleted_messages and
 * cache_flags, all scoped by accountKey). [CacheDao] implements it on the Room connection.
 */
@Dao
interface MessageDao {
    fun getFlag(account: String, flag: String): CacheFlagEntity?

    fun getFlags(account: String): List<CacheFlagEntity>

    /** Inserts the flag, or replaces the value of an existing one. */
    fun upsertFlag(row: CacheFlagEntity)

    fun insertFlag(row: CacheFlagEntity)

    fun deleteFlag(account: String, flag: String)

    /** Room payloads (JSON) in list order. */
    fun getRoomJsons(account: String): List<String>

    fun deleteRooms(account: String)

    fun deleteAccount(account: String)

    fun insertRooms(rows: List<CachedRoomEntity>)

    /** The newest 1000 message payloads of a room, newest first. */
    fun getMessageJsons(account: String, roomId: String): List<String>

    fun getMessagesByEventIds(account: String, roomId: String, eventIds: List<String>): List<CachedMessageEntity>

    fun upsertMessages(rows: List<CachedMessageEntity>)

    fun insertMessages(rows: List<CachedMessageEntity>)

    fun deleteMessage(account: String, roomId: String, eventId: String)

    fun deleteRoomMessages(account: String, roomId: String)

    fun deleteRoom(account: String, roomId: String)

    fun deleteMessagesSince(account: String, roomId: String, timestamp: Long)

    /** Deletes the room's messages from [timestamp] on, except the ids in [keepIds]. */
    fun deleteMessagesSinceExcept(account: String, roomId: String, timestamp: Long, keepIds: List<String>)

    /** Keeps only the room's newest 1000 messages. */
    fun trimMessages(account: String, roomId: String)

    fun countMessages(account: String, roomId: String): Int

    fun insertDeletedMessages(rows: List<DeletedMessageEntity>)

    fun insertDeleted(rows: List<DeletedMessageEntity>)

    fun getDeletedEventIds(account: String, roomId: String): List<String>

    fun countDeletedMessage(account: String, roomId: String, eventId: String): Int

    fun clearDeletedMessages(account: String, roomId: String)
}
