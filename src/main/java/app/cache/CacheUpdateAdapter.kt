package app.cache

import app.chat.actions.e_2
import n2.c_2

/**
 * Numbering differs from CacheInsertAdapter: 0 messages, 1 rooms, any other value flags;
 * deleted_messages has no update.
 */
class CacheUpdateAdapter(
    private val tableId: Int,
) : e_2() {
    override fun b(): String =
        when (tableId) {
            0 -> "UPDATE `cached_messages` SET `accountKey` = ?,`roomId` = ?,`eventId` = ?,`timestamp` = ?,`payload` = ? WHERE `accountKey` = ? AND `roomId` = ? AND `eventId` = ?"
            1 -> "UPDATE `cached_rooms` SET `accountKey` = ?,`roomId` = ?,`position` = ?,`payload` = ? WHERE `accountKey` = ? AND `roomId` = ?"
            else -> "UPDATE `cache_flags` SET `accountKey` = ?,`flag` = ?,`text` = ?,`number` = ? WHERE `accountKey` = ? AND `flag` = ?"
        }

    override fun a(
        statement: c_2,
        entity: Any?,
    ) {
        when (tableId) {
            0 -> {
                val row = entity as CachedMessageEntity
                statement.M(1, row.accountKey)
                statement.M(2, row.roomId)
                statement.M(3, row.eventId)
                statement.e(4, row.timestamp)
                statement.M(5, row.payload)
                // Indices 6 to 8 reuse the key values for WHERE, so an update never moves a row to
                // a new key; an unknown key changes nothing.
                statement.M(6, row.accountKey)
                statement.M(7, row.roomId)
                statement.M(8, row.eventId)
            }
            1 -> {
                val row = entity as CachedRoomEntity
                statement.M(1, row.accountKey)
                statement.M(2, row.roomId)
                statement.e(3, row.position.toLong())
                statement.M(4, row.payload)
                // Rooms are matched on accountKey and roomId only.
                statement.M(5, row.accountKey)
                statement.M(6, row.roomId)
            }
            else -> {
                val row = entity as CacheFlagEntity
                statement.M(1, row.accountKey)
                statement.M(2, row.flag)
                val text = row.text
                if (text == null) {
                    statement.c(3)
                } else {
                    statement.M(3, text)
                }
                val number = row.number
                if (number == null) {
                    statement.c(4)
                } else {
                    statement.e(4, number)
                }
                // Flags are matched on accountKey and flag at indices 5 and 6.
                statement.M(5, row.accountKey)
                statement.M(6, row.flag)
            }
        }
    }
}
