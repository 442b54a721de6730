/*
 * Packs three unrelated callbacks into one function object chosen by mode, and each mode casts the
 * four constructor values to different types. Mode 0 updates the payment keypad views, and mode 1
 * forwards to LocalMessageCache.updateDraft with the given MessageDao. Any other mode runs a query
 * on the given SQLite connection and maps every row to a CachedMessageEntity.
 */
package app.ui

import android.widget.TextView
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import app.cache.CachedMessageEntity
import app.cache.MessageDao
import app.chat2.LocalMessageCache
import com.cysara.changliao.RedPacketActivity
import java.io.Serializable
import kotlin.jvm.internal.Ref

class DeferredActionFunction(private val holder: Serializable, private val extra: Any, private val target: Any, private val data: Serializable, private val mode: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        when (mode) {
            0 -> {
                // This resets the payment pad: it clears the processing flag and typed digits,
                // redraws the dots, then shows arg in the text view.
                val digits = arg as String
                (holder as Ref.BooleanRef).element = false
                (extra as StringBuilder).clear()
                // The dots are redrawn after the builder is cleared, so they show the now empty
                // input.
                RedPacketActivity.showMaskDots(data as ArrayList<TextView>, extra)
                (target as TextView).text = digits
                return Unit
            }
            1 -> {
                val entity = arg as MessageDao
                // The four constructor values are passed on in their declared order, and
                // updateDraft's result is returned unchanged.
                return LocalMessageCache.updateDraft(holder as String, extra as String, target as LocalMessageCache, data as String, entity)
            }
            else -> {
                val sql = holder as String
                val accountKey = extra as String
                val roomId = target as String
                val eventIds = data as ArrayList<String>
                val connection = arg as SQLiteConnection
                val statement = connection.prepare(sql)
                val results = ArrayList<CachedMessageEntity>()
                try {
                    // Parameters 1 and 2 take the account key and room, and event ids fill from 3
                    // on, so two ids bind to 3 and 4; the SQL needs exactly that many
                    // placeholders.
                    statement.bindText(1, accountKey)
                    statement.bindText(2, roomId)
                    var index = 3
                    for (item in eventIds) {
                        statement.bindText(index++, item)
                    }
                    // Columns are found by name, so a result that lacks any of these five throws
                    // before any row is read.
                    val accountKeyColumn = getColumnIndexOrThrow(statement, "accountKey")
                    val roomIdColumn = getColumnIndexOrThrow(statement, "roomId")
                    val eventIdColumn = getColumnIndexOrThrow(statement, "eventId")
                    val timestampColumn = getColumnIndexOrThrow(statement, "timestamp")
                    val payloadColumn = getColumnIndexOrThrow(statement, "payload")
                    // Each step reads one row, and an empty result gives an empty list.
                    while (statement.step()) {
                        results.add(CachedMessageEntity(statement.getLong(timestampColumn), statement.getText(accountKeyColumn), statement.getText(roomIdColumn), statement.getText(eventIdColumn), statement.getText(payloadColumn)))
                    }
                    return results
                } finally {
                    statement.close()
                }
            }
        }
    }
}
