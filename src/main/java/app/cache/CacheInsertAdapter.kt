/*
 * Gives Room's insert adapter the SQL and parameter binding for four cache tables, choosing both
 * by the tableId fixed at construction. Room prepares the statement from createQuery() and calls
 * bind() for each entity on it, so the binding order in bind() must follow the column order of the
 * chosen INSERT. The entity is cast to that table's row type, so a row of another type throws
 * ClassCastException.
 */
package app.cache

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/**
 * tableId 0 is deleted_messages, 1 cached_messages, 2 cached_rooms, any other value cache_flags;
 * createQuery() and bind() must keep the same mapping.
 */
internal class CacheInsertAdapter<T : Any>(
    private val tableId: Int,
) : EntityInsertAdapter<T>() {
    override fun createQuery(): String =
        when (this.tableId) {
            // Only deleted_messages uses OR REPLACE. The other three plain INSERTs fail on a
            // duplicate key, and EntityUpsertAdapter relies on that failure to switch to its
            // UPDATE.
            0 -> "INSERT OR REPLACE INTO `deleted_messages` (`accountKey`,`roomId`,`eventId`) VALUES (?,?,?)"
            1 -> "INSERT INTO `cached_messages` (`accountKey`,`roomId`,`eventId`,`timestamp`,`payload`) VALUES (?,?,?,?,?)"
            2 -> "INSERT INTO `cached_rooms` (`accountKey`,`roomId`,`position`,`payload`) VALUES (?,?,?,?)"
            else -> "INSERT INTO `cache_flags` (`accountKey`,`flag`,`text`,`number`) VALUES (?,?,?,?)"
        }

    override fun bind(
        statement: SQLiteStatement,
        entity: T,
    ) {
        when (this.tableId) {
            0 -> {
                val row = entity as DeletedMessageEntity
                statement.bindText(1, row.accountKey)
                statement.bindText(2, row.roomId)
                statement.bindText(3, row.eventId)
            }
            1 -> {
                val row = entity as CachedMessageEntity
                statement.bindText(1, row.accountKey)
                statement.bindText(2, row.roomId)
                statement.bindText(3, row.eventId)
                statement.bindLong(4, row.timestamp)
                statement.bindText(5, row.payload)
            }
            2 -> {
                val row = entity as CachedRoomEntity
                statement.bindText(1, row.accountKey)
                statement.bindText(2, row.roomId)
                // position is an Int widened to Long, because SQLiteStatement binds integers only
                // as Long.
                statement.bindLong(3, row.position.toLong())
                statement.bindText(4, row.payload)
            }
            else -> {
                val row = entity as CacheFlagEntity
                statement.bindText(1, row.accountKey)
                statement.bindText(2, row.flag)
                val text = row.text
                // A null text or number is bound as SQL NULL rather than skipped, so every
                // placeholder gets a value.
                if (text == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, text)
                }
                val number = row.number
                if (number == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindLong(4, number)
                }
            }
        }
    }
}
