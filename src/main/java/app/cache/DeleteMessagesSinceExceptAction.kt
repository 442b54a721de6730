/*
 * Runs a caller-built DELETE as a performBlocking block and closes the statement in finally,
 * whether or not binding or stepping throws.
 */
package app.cache

import androidx.sqlite.SQLiteConnection

// Binds accountKey, roomId and timestamp, then each event id from index 4 on, and runs [sql].
class DeleteMessagesSinceExceptAction(
    private val sql: String,
    private val accountKey: String,
    private val roomId: String,
    private val timestamp: Long,
    private val keepIds: ArrayList<String>,
) : Function1<SQLiteConnection, Any> {
    override fun invoke(connection: SQLiteConnection): Any {
        val stmt = connection.prepare(sql)
        try {
            stmt.bindText(1, accountKey)
            stmt.bindText(2, roomId)
            stmt.bindLong(3, timestamp)
            var i = 0
            // Keep ids start after the three fixed parameters, so keepIds [x, y] bind to positions
            // 4 and 5. sql must therefore hold exactly 3 + keepIds.size placeholders, which is how
            // CacheDao builds it.
            var bindIndex = 4
            val size = keepIds.size
            while (i < size) {
                val eventId = keepIds[i]
                i++
                stmt.bindText(bindIndex, eventId)
                bindIndex++
            }
            stmt.step()
        } finally {
            stmt.close()
        }
        return Unit
    }
}
