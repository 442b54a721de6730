package app.cache

import J4.l_2
import n2.c_2

/**
 * tableId 0 is deleted_messages, 1 cached_messages, 2 cached_rooms, any other value cache_flags;
 * t() and e() must keep the same mapping.
 */
internal class CacheInsertAdapter(
    private val tableId: Int,
) : l_2(0) {
    override fun t(): String =
        when (this.tableId) {
            0 -> "INSERT OR REPLACE INTO `deleted_messages` (`accountKey`,`roomId`,`eventId`) VALUES (?,?,?)"
            1 -> "INSERT INTO `cached_messages` (`accountKey`,`roomId`,`eventId`,`timestamp`,`payload`) VALUES (?,?,?,?,?)"
            2 -> "INSERT INTO `cached_rooms` (`accountKey`,`roomId`,`position`,`payload`) VALUES (?,?,?,?)"
            else -> "INSERT INTO `cache_flags` (`accountKey`,`flag`,`text`,`number`) VALUES (?,?,?,?)"
        }

    override fun e(
        statement: c_2,
        entity: Any?,
    ) {
        when (this.tableId) {
            0 -> {
                // Throws ClassCastException when entity does not match tableId.
                val row = entity as DeletedMessageEntity
                statement.M(1, row.accountKey)
                statement.M(2, row.roomId)
                statement.M(3, row.eventId)
            }
            1 -> {
                // Indices 1 to 5 follow the column order in the cached_messages insert.
                val row = entity as CachedMessageEntity
                statement.M(1, row.accountKey)
                statement.M(2, row.roomId)
                statement.M(3, row.eventId)
                statement.e(4, row.timestamp)
                statement.M(5, row.payload)
            }
            2 -> {
                val row = entity as CachedRoomEntity
                statement.M(1, row.accountKey)
                statement.M(2, row.roomId)
                // position is an Int and is widened to Long here.
                statement.e(3, row.position.toLong())
                statement.M(4, row.payload)
            }
            else -> {
                val row = entity as CacheFlagEntity
                statement.M(1, row.accountKey)
                statement.M(2, row.flag)
                val text = row.text
                // A null text or number takes a separate call at its index instead of a value.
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
            }
        }
    }
}
