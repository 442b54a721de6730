/*
 * Packs several message-cache database operations into one untyped function value, with the
 * operation fixed at construction and run later against whatever handle invoke receives. The
 * constructors store the account, room and event keys, and invoke casts the argument and fields
 * back to what the chosen op needs. Ops 0 and 1 go to LocalMessageCache's DAO extensions, 2 and 3
 * run raw SQL, and batch mode goes to applyEventsBatch.
 */
package app.chat2

import app.cache.MessageDao
import androidx.sqlite.SQLiteConnection
import app.model.UpdateEvent
import app.chat2.LocalMessageCache.Companion.hasTombstone
import app.chat2.LocalMessageCache.Companion.recordLocalDelete

/**
 * One function for five ops chosen by op; db is a MessageDao for 0, 1 and 4, and a SQLiteConnection for
 * 2 and 3.
 */
class DatabaseOpFunction : (Any?) -> Any? {
    private val op: Int
    private val accountKey: String
    /**
     * Typed Any because the batch constructor stores an event list here and a cache in eventId.
     */
    private val roomId: Any
    private val eventId: Any

    constructor(op: Int, accountKey: String, roomId: String, eventId: String) {
        this.op = op
        this.accountKey = accountKey
        this.roomId = roomId
        this.eventId = eventId
    }

    // Batch mode: roomId holds the event list and eventId the cache
    constructor(events: List<UpdateEvent>, accountKey: String, cache: LocalMessageCache) {
        // Any op other than 0 to 3 reaches the batch branch, so only this constructor should
        // produce it.
        op = 4
        roomId = events
        this.accountKey = accountKey
        eventId = cache
    }

    /**
     * A db or field of the wrong type for the op fails its cast with ClassCastException.
     */
    override fun invoke(db: Any?): Any? {
        return when (op) {
            0 -> (db as MessageDao).recordLocalDelete(accountKey, roomId as String, eventId as String)
            1 -> (db as MessageDao).hasTombstone(accountKey, roomId as String, eventId as String)
            3 -> {
                // Counts matching deleted_messages rows and returns the count as Int, or 0 if no
                // row is stepped.
                val st = (db as SQLiteConnection).prepare("\n        SELECT COUNT(*) FROM deleted_messages\n        WHERE accountKey = ? AND roomId = ? AND eventId = ?\n        ")
                try {
                    st.bindText(1, accountKey)
                    st.bindText(2, roomId as String)
                    st.bindText(3, eventId as String)
                    if (st.step()) st.getLong(0).toInt() else 0
                } finally {
                    st.close()
                }
            }
            2 -> {
                // Removes the matching cached_messages row, returning Unit rather than step's
                // result.
                val st = (db as SQLiteConnection).prepare("\n        DELETE FROM cached_messages\n        WHERE accountKey = ? AND roomId = ? AND eventId = ?\n        ")
                try {
                    st.bindText(1, accountKey)
                    st.bindText(2, roomId as String)
                    st.bindText(3, eventId as String)
                    st.step()
                } finally {
                    st.close()
                }
                Unit
            }
            else -> LocalMessageCache.applyEventsBatch(roomId as List<UpdateEvent>, accountKey, eventId as LocalMessageCache, db as MessageDao)
        }
    }
}
