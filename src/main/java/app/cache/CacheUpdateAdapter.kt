/*
 * Gives Room's update adapter the SQL and binding for the cached message, room and flag tables,
 * chosen by tableId: 0 is messages, 1 is rooms and any other value is flags. Each UPDATE rewrites
 * every column and finds the row by its primary key, so bind() fills the new values first and then
 * repeats the key columns for the WHERE clause. EntityUpsertAdapter runs it after an insert
 * conflicts.
 */
package app.cache

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class CacheUpdateAdapter<T : Any>(
    private val tableId: Int,
) : EntityDeleteOrUpdateAdapter<T>() {
    override fun createQuery(): String =
        when (tableId) {
            // This statement has eight placeholders: five SET values, then accountKey, roomId and
            // eventId for the WHERE. The key columns are therefore set to the values they already
            // hold.
            0 -> "UPDATE `cached_messages` SET `accountKey` = ?,`roomId` = ?,`eventId` = ?,`timestamp` = ?,`payload` = ? WHERE `accountKey` = ? AND `roomId` = ? AND `eventId` = ?"
            1 -> "UPDATE `cached_rooms` SET `accountKey` = ?,`roomId` = ?,`position` = ?,`payload` = ? WHERE `accountKey` = ? AND `roomId` = ?"
            else -> "UPDATE `cache_flags` SET `accountKey` = ?,`flag` = ?,`text` = ?,`number` = ? WHERE `accountKey` = ? AND `flag` = ?"
        }

    override fun bind(
        statement: SQLiteStatement,
        entity: T,
    ) {
        when (tableId) {
            0 -> {
                val row = entity as CachedMessageEntity
                statement.bindText(1, row.accountKey)
                statement.bindText(2, row.roomId)
                statement.bindText(3, row.eventId)
                statement.bindLong(4, row.timestamp)
                statement.bindText(5, row.payload)
                // Positions 6 to 8 repeat the key taken from the same row, so the update can only
                // touch the row with that key.
                statement.bindText(6, row.accountKey)
                statement.bindText(7, row.roomId)
                statement.bindText(8, row.eventId)
            }
            1 -> {
                val row = entity as CachedRoomEntity
                statement.bindText(1, row.accountKey)
                statement.bindText(2, row.roomId)
                statement.bindLong(3, row.position.toLong())
                statement.bindText(4, row.payload)
                statement.bindText(5, row.accountKey)
                statement.bindText(6, row.roomId)
            }
            else -> {
                val row = entity as CacheFlagEntity
                statement.bindText(1, row.accountKey)
                statement.bindText(2, row.flag)
                val text = row.text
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
                // Positions 5 and 6 repeat accountKey and flag, since the WHERE clause's
                // placeholders come after the four SET ones.
                statement.bindText(5, row.accountKey)
                statement.bindText(6, row.flag)
            }
        }
    }
}
