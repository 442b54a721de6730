package app.cache

import n2.a_2

class DeleteMessagesSinceAction(
    private val accountKey: String,
    private val roomId: String,
    private val timestamp: Long,
) : Function1<a_2, Any> {
    override fun invoke(connection: a_2): Any {
        // Removes this account's room messages at or after timestamp, inclusive; older ones stay.
        val stmt = connection.m0("\n        DELETE FROM cached_messages\n        WHERE accountKey = ? AND roomId = ? AND timestamp >= ?\n        ")
        try {
            stmt.M(1, accountKey)
            stmt.M(2, roomId)
            stmt.e(3, timestamp)
            stmt.b0()
        } finally {
            stmt.close()
        }
        return Unit
    }
}
