/*
 * Runs as a performBlocking block and deletes one room's cached messages whose timestamp is at or
 * after the given value, so equal timestamps are removed too. The statement is closed in finally
 * even if binding or stepping throws.
 */
package app.cache

import androidx.sqlite.SQLiteConnection

class DeleteMessagesSinceAction(
    private val accountKey: String,
    private val roomId: String,
    private val timestamp: Long,
) : Function1<SQLiteConnection, Any> {
    override fun invoke(connection: SQLiteConnection): Any {
        val stmt = connection.prepare("\n        DELETE FROM cached_messages\n        WHERE accountKey = ? AND roomId = ? AND timestamp >= ?\n        ")
        try {
            stmt.bindText(1, accountKey)
            stmt.bindText(2, roomId)
            stmt.bindLong(3, timestamp)
            stmt.step()
        } finally {
            stmt.close()
        }
        return Unit
    }
}
