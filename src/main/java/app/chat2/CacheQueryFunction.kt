/*
 * Executes per-room cache reads and writes for one account, with the integer kind choosing both
 * the statement and the type of the result. Kinds 0 and 1 go to CacheQueries, which turn hiding
 * and unhiding into a flag upsert or delete on the DAO. Every other kind prepares SQL on the
 * connection, binds accountKey and roomId in order, steps it and closes it in a finally block.
 * Reads return a string list, a CacheFlagEntity or null, or an Int count, and writes return Unit,
 * so callers must cast the result to match the kind they built.
 */
package app.chat2

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import app.cache.CacheFlagEntity
import app.cache.MessageDao

// Runs one of the message cache queries, selected by kind, on the given DAO or connection.
class CacheQueryFunction(private val kind: Int, private val accountKey: String, private val roomId: String) :
    (Any?) -> Any? {
    
    /**
     * db must be a MessageDao for kinds 0 and 1 and a SQLiteConnection for every other kind; a
     * mismatch throws ClassCastException.
     */
    override operator fun invoke(db: Any?): Any? {
        // Any kind outside 0 through 8, negatives included, falls through to the else branch and
        // returns a row count.
        return when (kind) {
            0 -> CacheQueries.unhideRoom(accountKey, roomId, db as MessageDao)
            1 -> CacheQueries.hideRoom(accountKey, roomId, db as MessageDao)
            2 -> {
                val connection = db as SQLiteConnection
                val statement = connection.prepare("\n        SELECT eventId FROM deleted_messages\n        WHERE accountKey = ? AND roomId = ?\n        ")
                try {
                    statement.bindText(1, accountKey)
                    statement.bindText(2, roomId)
                    val list = ArrayList<String>()
                    // Each step() advances one row. This query has no ORDER BY, so the eventIds
                    // come back in whatever order SQLite yields them.
                    while (statement.step()) {
                        list.add(statement.getText(0))
                    }
                    list
                } finally {
                    // Closing in finally releases the prepared statement even when a bind or read
                    // throws.
                    statement.close()
                }
            }
            3 -> {
                val connection = db as SQLiteConnection
                // Rows come newest first, and eventId DESC breaks timestamp ties so the set that
                // fits the limit is stable; a room with 1200 cached rows returns only the newest
                // 1000.
                val statement = connection.prepare("\n        SELECT payload FROM cached_messages\n        WHERE accountKey = ? AND roomId = ?\n        ORDER BY timestamp DESC, eventId DESC\n        LIMIT ?\n        ")
                try {
                    statement.bindText(1, accountKey)
                    statement.bindText(2, roomId)
                    statement.bindInt(3, 1000)
                    val list = ArrayList<String>()
                    while (statement.step()) {
                        list.add(statement.getText(0))
                    }
                    list
                } finally {
                    statement.close()
                }
            }
            4 -> {
                val connection = db as SQLiteConnection
                val statement = connection.prepare("\n        DELETE FROM cached_messages\n        WHERE accountKey = ? AND roomId = ?\n        ")
                try {
                    statement.bindText(1, accountKey)
                    statement.bindText(2, roomId)
                    // One step() runs the DELETE. Its boolean result is ignored because a DELETE
                    // returns no rows.
                    statement.step()
                } finally {
                    statement.close()
                }
                Unit
            }
            5 -> {
                // Keeps only the newest 1000 cached messages of the room.
                val connection = db as SQLiteConnection
                // The subquery repeats kind 3's ordering and limit, so the rows kept are exactly
                // the rows that read returns. The two 1000 limits must change together.
                val statement = connection.prepare("\n        DELETE FROM cached_messages\n        WHERE accountKey = ? AND roomId = ? AND eventId NOT IN (\n            SELECT eventId FROM cached_messages\n            WHERE accountKey = ? AND roomId = ?\n            ORDER BY timestamp DESC, eventId DESC\n            LIMIT ?\n        )\n        ")
                try {
                    statement.bindText(1, accountKey)
                    statement.bindText(2, roomId)
                    // The subquery has its own placeholders, so account and room are bound a
                    // second time, at positions 3 and 4.
                    statement.bindText(3, accountKey)
                    statement.bindText(4, roomId)
                    statement.bindInt(5, 1000)
                    statement.step()
                } finally {
                    statement.close()
                }
                Unit
            }
            6 -> {
                val connection = db as SQLiteConnection
                // Clears the deleted event ids that kind 2 reads for this room.
                val statement = connection.prepare("\n        DELETE FROM deleted_messages\n        WHERE accountKey = ? AND roomId = ?\n        ")
                try {
                    statement.bindText(1, accountKey)
                    statement.bindText(2, roomId)
                    statement.step()
                } finally {
                    statement.close()
                }
                Unit
            }
            7 -> {
                val connection = db as SQLiteConnection
                // Here the roomId value is matched against the flag column, not against a room
                // column.
                val statement = connection.prepare("\n        DELETE FROM cache_flags\n        WHERE accountKey = ? AND flag = ?\n        ")
                try {
                    statement.bindText(1, accountKey)
                    statement.bindText(2, roomId)
                    statement.step()
                } finally {
                    statement.close()
                }
                Unit
            }
            8 -> {
                val connection = db as SQLiteConnection
                val statement = connection.prepare("\n        SELECT * FROM cache_flags\n        WHERE accountKey = ? AND flag = ?\n        LIMIT 1\n        ")
                try {
                    statement.bindText(1, accountKey)
                    statement.bindText(2, roomId)
                    // Column positions are looked up by name before stepping, because SELECT *
                    // leaves their order to the table definition. A missing column throws instead
                    // of returning wrong data.
                    val accountKeyIndex = getColumnIndexOrThrow(statement, "accountKey")
                    val flagIndex = getColumnIndexOrThrow(statement, "flag")
                    val textIndex = getColumnIndexOrThrow(statement, "text")
                    val numberIndex = getColumnIndexOrThrow(statement, "number")
                    if (statement.step()) {
                        val rowAccountKey = statement.getText(accountKeyIndex)
                        val flag = statement.getText(flagIndex)
                        // Text and number are nullable, so isNull is checked first and the entity
                        // receives null rather than an empty or zero value.
                        val text = if (statement.isNull(textIndex)) null else statement.getText(textIndex)
                        val number = if (statement.isNull(numberIndex)) null else statement.getLong(numberIndex)
                        CacheFlagEntity(rowAccountKey, flag, text, number)
                    } else {
                        // A missing flag yields null rather than an exception.
                        null
                    }
                } finally {
                    statement.close()
                }
            }
            else -> {
                val connection = db as SQLiteConnection
                val statement = connection.prepare("\n        SELECT COUNT(*) FROM cached_messages\n        WHERE accountKey = ? AND roomId = ?\n        ")
                try {
                    statement.bindText(1, accountKey)
                    statement.bindText(2, roomId)
                    // COUNT(*) without GROUP BY returns one row even for an empty room, giving 0.
                    // The Long is then narrowed to Int.
                    if (statement.step()) statement.getLong(0).toInt() else 0
                } finally {
                    statement.close()
                }
            }
        }
    }
}

/** Hiding a room from the conversation list is a per-account flag "hidden:<roomId>". */
object CacheQueries {
    /**
     * The key is built the same way here and in unhideRoom. If the two ever differ, unhideRoom no
     * longer finds the flag that hideRoom wrote.
     */
    fun hideRoom(accountKey: String, roomId: String, dao: MessageDao) = dao.upsertFlag(CacheFlagEntity(accountKey, "hidden:$roomId", number = 1L))

    fun unhideRoom(accountKey: String, roomId: String, dao: MessageDao) = dao.deleteFlag(accountKey, "hidden:$roomId")
}
