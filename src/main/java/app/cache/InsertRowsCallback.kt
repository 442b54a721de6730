/*
 * Upserts a batch of rows inside performBlocking through one of CacheDao's adapters. Mode 0 picks
 * the message adapter and any other mode picks the room adapter, with the rows cast to match.
 */
package app.cache

import androidx.sqlite.SQLiteConnection

internal class InsertRowsCallback<T>(
    private val dao: CacheDao,
    private val rows: List<T>,
    private val mode: Int,
) : Function1<SQLiteConnection, Any> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(connection: SQLiteConnection): Any {
        when (mode) {
            0 -> dao.cachedMessagesAdapter.upsert(connection, rows as List<CachedMessageEntity>)
            else -> dao.cachedRoomsAdapter.upsert(connection, rows as List<CachedRoomEntity>)
        }
        return Unit
    }
}
