/*
 * Implements MessageDao by running every read or write as a blocking call on the Room database,
 * passing performBlocking either a prebuilt query object or a lambda over the connection. The
 * second and third arguments are the read-only and in-transaction flags. Reads cast the block's
 * result to the declared return type. Upserts go through EntityUpsertAdapter fields, and
 * InsertRowsCallback reaches back into this object for the message and room adapters. Several
 * methods are aliases that delegate to another method here.
 */
package app.cache

import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import app.chat2.CacheQueryFunction as RoomCacheQueryFunction
import app.chat2.DatabaseOpFunction
import app.ui.CacheQueryFunction
import app.ui.DeferredActionFunction

internal class CacheDao(
    private val database: RoomDatabase,
) : MessageDao {
    /**
     * Writes pass false, true to performBlocking and reads pass true, false; new methods should keep that
     * pairing.
     */
    override fun insertRooms(rows: List<CachedRoomEntity>) {
        // Mode 1 takes InsertRowsCallback's else branch, so these rows go through
        // cachedRoomsAdapter and an existing accountKey and roomId pair is updated rather than
        // duplicated.
        performBlocking(this.database, false, true, InsertRowsCallback(this, rows, 1))
    }

    /**
     * The unchecked cast only checks that the result is a List, so a wrong element type surfaces
     * later, as a ClassCastException where an element is read.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getFlags(account: String): List<CacheFlagEntity> =
        performBlocking(this.database, true, false, CacheQueryFunction(account, 3)) as List<CacheFlagEntity>

    /**
     * A null result comes back as null, but a non-null result of another type fails this checked
     * cast at once.
     */
    override fun getFlag(
        account: String,
        flag: String,
    ): CacheFlagEntity? =
        performBlocking(this.database, true, false, RoomCacheQueryFunction(8, account, flag)) as CacheFlagEntity?

    override fun deleteMessage(
        account: String,
        roomId: String,
        eventId: String,
    ) {
        performBlocking(this.database, false, true, DatabaseOpFunction(2, account, roomId, eventId))
    }

    override fun deleteFlag(
        account: String,
        flag: String,
    ) {
        performBlocking(this.database, false, true, RoomCacheQueryFunction(7, account, flag))
    }

    override fun deleteAccount(account: String) {
        performBlocking(this.database, false, true, CacheQueryFunction(account, 4))
    }

    private val deletedMessagesAdapter = CacheInsertAdapter<DeletedMessageEntity>(0)
    /**
     * Not private because InsertRowsCallback reads this and cachedRoomsAdapter. Each EntityUpsertAdapter pairs one
     * table's insert and update adapters.
     */
    val cachedMessagesAdapter =
        EntityUpsertAdapter(
            CacheInsertAdapter<CachedMessageEntity>(1),
            CacheUpdateAdapter<CachedMessageEntity>(0),
        )
    /**
     * Insert id 2 and update id 1 both map to cached_rooms, because the two adapter classes number
     * their tables differently, so ids can't be copied from one to the other.
     */
    val cachedRoomsAdapter =
        EntityUpsertAdapter(
            CacheInsertAdapter<CachedRoomEntity>(2),
            CacheUpdateAdapter<CachedRoomEntity>(1),
        )
    private val cacheFlagsAdapter =
        EntityUpsertAdapter(
            CacheInsertAdapter<CacheFlagEntity>(3),
            CacheUpdateAdapter<CacheFlagEntity>(2),
        )

    override fun insertFlag(row: CacheFlagEntity) {
        // The plain INSERT into cache_flags conflicts on a repeated accountKey and flag, and the
        // upsert then runs the UPDATE instead. A second row for the same account and flag
        // overwrites the first row's text and number, nulls included.
        performBlocking(this.database, false, true) { connection -> cacheFlagsAdapter.upsert(connection, row) }
    }

    override fun insertMessages(rows: List<CachedMessageEntity>) {
        // Mode 0 selects cachedMessagesAdapter, so a row whose accountKey, roomId and eventId
        // already exist is updated in place.
        performBlocking(this.database, false, true, InsertRowsCallback(this, rows, 0))
    }

    override fun deleteRoom(
        account: String,
        roomId: String,
    ) {
        performBlocking(this.database, false, true, RoomCacheQueryFunction(4, account, roomId))
    }

    override fun upsertFlag(row: CacheFlagEntity) = insertFlag(row)

    @Suppress("UNCHECKED_CAST")
    override fun getRoomJsons(account: String): List<String> =
        performBlocking(this.database, true, false, CacheQueryFunction(account, 5)) as List<String>

    /**
     * Makes the same call as deleteAccount, so both methods remove exactly the same rows.
     */
    override fun deleteRooms(account: String) = deleteAccount(account)

    @Suppress("UNCHECKED_CAST")
    override fun getMessageJsons(account: String, roomId: String): List<String> =
        performBlocking(this.database, true, false, RoomCacheQueryFunction(3, account, roomId)) as List<String>

    @Suppress("UNCHECKED_CAST")
    override fun getMessagesByEventIds(account: String, roomId: String, eventIds: List<String>): List<CachedMessageEntity> {
        // One placeholder per id after the account and room.
        val sql = "SELECT * FROM cached_messages WHERE accountKey = ? AND roomId = ? AND eventId IN (" +
            eventIds.joinToString(",") { "?" } + ")"
        return performBlocking(this.database, true, false, DeferredActionFunction(sql, account, roomId, ArrayList(eventIds), 2)) as List<CachedMessageEntity>
    }

    override fun upsertMessages(rows: List<CachedMessageEntity>) = insertMessages(rows)

    override fun deleteRoomMessages(account: String, roomId: String) = deleteRoom(account, roomId)

    override fun deleteMessagesSince(account: String, roomId: String, timestamp: Long) {
        performBlocking(this.database, false, true, DeleteMessagesSinceAction(account, roomId, timestamp))
    }

    override fun deleteMessagesSinceExcept(account: String, roomId: String, timestamp: Long, keepIds: List<String>) {
        // Uses the same placeholder scheme as getMessagesByEventIds. An empty keepIds gives NOT IN
        // (), which is always true, so every message at or after timestamp in the room is deleted.
        val sql = "DELETE FROM cached_messages WHERE accountKey = ? AND roomId = ? AND timestamp >= ? AND eventId NOT IN (" +
            keepIds.joinToString(",") { "?" } + ")"
        performBlocking(this.database, false, true, DeleteMessagesSinceExceptAction(sql, account, roomId, timestamp, ArrayList(keepIds)))
    }

    override fun trimMessages(account: String, roomId: String) {
        performBlocking(this.database, false, true, RoomCacheQueryFunction(5, account, roomId))
    }

    /**
     * The checked cast to Int throws on a null or non-Int result instead of returning a default.
     */
    override fun countMessages(account: String, roomId: String): Int =
        performBlocking(this.database, true, false, RoomCacheQueryFunction(9, account, roomId)) as Int

    override fun insertDeletedMessages(rows: List<DeletedMessageEntity>) {
        // Only inserts and has no update step. Because deleted_messages uses INSERT OR REPLACE, a
        // repeated key replaces the old row instead of failing, and the whole list is written in
        // one transaction.
        performBlocking(this.database, false, true) { connection -> deletedMessagesAdapter.insert(connection, rows) }
    }

    override fun insertDeleted(rows: List<DeletedMessageEntity>) = insertDeletedMessages(rows)

    @Suppress("UNCHECKED_CAST")
    override fun getDeletedEventIds(account: String, roomId: String): List<String> =
        performBlocking(this.database, true, false, RoomCacheQueryFunction(2, account, roomId)) as List<String>

    override fun countDeletedMessage(account: String, roomId: String, eventId: String): Int =
        performBlocking(this.database, true, false, DatabaseOpFunction(3, account, roomId, eventId)) as Int

    override fun clearDeletedMessages(account: String, roomId: String) {
        performBlocking(this.database, false, true, RoomCacheQueryFunction(6, account, roomId))
    }
}
