/*
 * Wraps a lookup keyed by one string in a one-argument function, so the target object can be
 * supplied later. The mode decides both what the argument must be (a JSONObject, a MessageDao or a
 * SQLiteConnection) and the result: a Boolean id match, a pts value, the account's cache flag
 * rows, Unit after deleting its rooms, or its room payloads in order.
 */
package app.ui

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import app.cache.CacheFlagEntity
import app.cache.MessageDao
import app.chat2.LocalMessageCache
import org.json.JSONObject

class CacheQueryFunction(val keyword: String, val mode: Int) : Function1<Any?, Any?> {

    override fun invoke(raw: Any?): Any? = when (mode) {
        // Modes 0 and 1 behave the same: true when the object's "id" equals the keyword, and a
        // missing id reads as an empty string, so it only matches an empty keyword.
        0 -> (raw as JSONObject).optString("id") == keyword
        1 -> (raw as JSONObject).optString("id") == keyword
        2 -> LocalMessageCache.getPts(keyword, raw as MessageDao)
        3 -> {
            val statement = (raw as SQLiteConnection).prepare("SELECT * FROM cache_flags WHERE accountKey = ?")
            try {
                statement.bindText(1, keyword)
                val accountKeyIndex = getColumnIndexOrThrow(statement, "accountKey")
                val flagIndex = getColumnIndexOrThrow(statement, "flag")
                val textIndex = getColumnIndexOrThrow(statement, "text")
                val numberIndex = getColumnIndexOrThrow(statement, "number")
                val flags = ArrayList<CacheFlagEntity>()
                while (statement.step()) {
                    val accountKey = statement.getText(accountKeyIndex)
                    val flag = statement.getText(flagIndex)
                    // text and number are nullable columns, so each is checked first to keep SQL
                    // NULL as Kotlin null.
                    val text = if (statement.isNull(textIndex)) null else statement.getText(textIndex)
                    val number = if (statement.isNull(numberIndex)) null else statement.getLong(numberIndex)
                    flags.add(CacheFlagEntity(accountKey, flag, text, number))
                }
                flags
            } finally {
                statement.close()
            }
        }
        4 -> {
            val statement = (raw as SQLiteConnection).prepare("DELETE FROM cached_rooms WHERE accountKey = ?")
            try {
                statement.bindText(1, keyword)
                statement.step()
            } finally {
                statement.close()
            }
            Unit
        }
        else -> {
            val statement = (raw as SQLiteConnection).prepare(
                "\n        SELECT payload FROM cached_rooms\n        WHERE accountKey = ?\n        ORDER BY position ASC\n        "
            )
            try {
                statement.bindText(1, keyword)
                val payloads = ArrayList<String>()
                while (statement.step()) {
                    payloads.add(statement.getText(0))
                }
                payloads
            } finally {
                statement.close()
            }
        }
    }
}
