/*
 * Defines and checks the SQLite schema for a Room message cache that has four tables keyed by
 * account: messages, rooms, deleted-message markers and per-account flags. createAllTables builds
 * the tables and the index, then writes the identity hash into room_master_table. onValidateSchema
 * rebuilds the expected TableInfo for each table and compares it with what SQLite reports,
 * stopping at the first difference. onPostMigrate removes leftover full-text sync triggers, and
 * onOpen hands each new connection to the database's invalidation tracker. Both private objects
 * send every statement and every schema read through one call each.
 */
package app.cache

import androidx.room.RoomOpenDelegate
import androidx.room.RoomOpenDelegate.ValidationResult
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.Index
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.cysara.changliao.data.cache.MessageCacheDatabase_Impl

/** Runs one statement on the connection. */
private object SqlExecutor {
    /**
     * No result is read back, so only statements such as CREATE, DROP and INSERT go through here;
     * queries use connection.prepare, as in onPostMigrate. A failing statement throws to the
     * caller.
     */
    fun execute(connection: SQLiteConnection, sql: String) = connection.execSQL(sql)
}

/** Reads a table's schema as SQLite reports it. */
private object SchemaReader {
    /**
     * The returned TableInfo is compared with equals in onValidateSchema, so column types,
     * nullability, primary-key positions, foreign keys and indices all count toward a match.
     */
    fun readTable(connection: SQLiteConnection, table: String): TableInfo = TableInfo.read(connection, table)
}

/**
 * The first hash passed here must stay identical to the literal written into room_master_table in
 * createAllTables.
 */
class MessageCacheOpenDelegate(val database: MessageCacheDatabase_Impl) : RoomOpenDelegate(1, "313a8ae4b9118e18afe7b1b4ec34c263", "335a0bbc55db5a0fa2cfccf5733ab802") {
    /**
     * Every CREATE uses IF NOT EXISTS, so a table that already exists is left as it is and the
     * call does not fail. Each composite PRIMARY KEY lists its columns in the order that
     * onValidateSchema expects as key positions 1, 2, 3.
     */
    override fun createAllTables(connection: SQLiteConnection) {
        SqlExecutor.execute(connection,
            "CREATE TABLE IF NOT EXISTS `cached_messages` (`accountKey` TEXT NOT NULL, `roomId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`accountKey`, `roomId`, `eventId`))")
        // This index's name, columns and order must match the Index checked in
        // onValidateSchema, or validation reports a mismatch.
        SqlExecutor.execute(connection,
            "CREATE INDEX IF NOT EXISTS `index_cached_messages_accountKey_roomId_timestamp` ON `cached_messages` (`accountKey`, `roomId`, `timestamp`)")
        // One row per room per account; position is a plain column with no index.
        SqlExecutor.execute(connection,
            "CREATE TABLE IF NOT EXISTS `cached_rooms` (`accountKey` TEXT NOT NULL, `roomId` TEXT NOT NULL, `position` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`accountKey`, `roomId`))")
        // Holds only the key triple with no payload, so there is at most one marker per event per
        // room per account.
        SqlExecutor.execute(connection,
            "CREATE TABLE IF NOT EXISTS `deleted_messages` (`accountKey` TEXT NOT NULL, `roomId` TEXT NOT NULL, `eventId` TEXT NOT NULL, PRIMARY KEY(`accountKey`, `roomId`, `eventId`))")
        // text and number are the only nullable columns in the schema, and validation expects
        // notNull false for both.
        SqlExecutor.execute(connection,
            "CREATE TABLE IF NOT EXISTS `cache_flags` (`accountKey` TEXT NOT NULL, `flag` TEXT NOT NULL, `text` TEXT, `number` INTEGER, PRIMARY KEY(`accountKey`, `flag`))")
        SqlExecutor.execute(connection,
            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id 42 together with INSERT OR REPLACE keeps a single row, so running this
        // again overwrites the stored hash instead of adding a row.
        SqlExecutor.execute(connection,
            "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '313a8ae4b9118e18afe7b1b4ec34c263')")
    }

    /**
     * Only the four entity tables are dropped. SQLite drops the index with cached_messages, and
     * room_master_table is kept.
     */
    override fun dropAllTables(connection: SQLiteConnection) {
        SqlExecutor.execute(connection, "DROP TABLE IF EXISTS `cached_messages`")
        SqlExecutor.execute(connection, "DROP TABLE IF EXISTS `cached_rooms`")
        SqlExecutor.execute(connection, "DROP TABLE IF EXISTS `deleted_messages`")
        SqlExecutor.execute(connection, "DROP TABLE IF EXISTS `cache_flags`")
    }

    override fun onCreate(connection: SQLiteConnection) {
    }

    override fun onOpen(connection: SQLiteConnection) {
        // Sets up the invalidation tracker (its modification log and, for multi-instance
        // invalidation, the service client) on the new connection.
        database.initInvalidationTracker(connection)
    }

    override fun onPreMigrate(connection: SQLiteConnection) {
    }

    /**
     * All trigger names are collected and the statement is closed before any trigger is dropped,
     * so sqlite_master is not changed while it is being stepped through.
     */
    override fun onPostMigrate(connection: SQLiteConnection) {
        val triggerNames = buildList {
            // use closes the statement even if step or getText throws.
            connection.prepare("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { statement ->
                while (statement.step()) {
                    add(statement.getText(0))
                }
            }
        }

        for (triggerName in triggerNames) {
            // Only names with this prefix are dropped, and every other trigger stays.
            if (triggerName.startsWith("room_fts_content_sync_")) {
                // IF EXISTS stops the drop from failing when the trigger is already gone.
                SqlExecutor.execute(connection, "DROP TRIGGER IF EXISTS " + triggerName)
            }
        }
    }

    /**
     * The tables are checked in order: cached_messages, cached_rooms, deleted_messages,
     * cache_flags. The first mismatch returns its expected and found text, and ValidationResult(true,
     * null) comes back only when all four match.
     */
    override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        var columns: MutableMap<String, Column> = LinkedHashMap()
        // The fourth argument is the primary-key position, where 0 means not part of the key. Here
        // accountKey=1, roomId=2 and eventId=3 mirror PRIMARY KEY(accountKey, roomId, eventId),
        // while timestamp and payload get 0.
        columns.put("accountKey", Column("accountKey", "TEXT", true, 1, null, 1))
        columns.put("roomId", Column("roomId", "TEXT", true, 2, null, 1))
        columns.put("eventId", Column("eventId", "TEXT", true, 3, null, 1))
        columns.put("timestamp", Column("timestamp", "INTEGER", true, 0, null, 1))
        columns.put("payload", Column("payload", "TEXT", true, 0, null, 1))
        val indices: MutableSet<Index> = LinkedHashSet()
        // unique is false because the CREATE INDEX statement has no UNIQUE. The column list and
        // the three ASC orders must match the statement exactly.
        indices.add(Index(
            "index_cached_messages_accountKey_roomId_timestamp",
            false,
            listOf("accountKey", "roomId", "timestamp"),
            listOf("ASC", "ASC", "ASC")
        ))
        // The empty LinkedHashSet is the foreign-key set, so the table must have no foreign keys.
        var expected = TableInfo("cached_messages", columns, LinkedHashSet(), indices)
        var found = SchemaReader.readTable(connection, "cached_messages")
        if (expected != found) {
            // The message includes both TableInfo dumps, so the differing column or index can be
            // read directly from the log.
            return ValidationResult(false, "cached_messages(com.cysara.changliao.data.cache.CachedMessageEntity).\n Expected:\n" + expected + "\n Found:\n" + found)
        } else {
            columns = LinkedHashMap()
            columns.put("accountKey", Column("accountKey", "TEXT", true, 1, null, 1))
            columns.put("roomId", Column("roomId", "TEXT", true, 2, null, 1))
            columns.put("position", Column("position", "INTEGER", true, 0, null, 1))
            columns.put("payload", Column("payload", "TEXT", true, 0, null, 1))
            expected = TableInfo("cached_rooms", columns, LinkedHashSet(), LinkedHashSet())
            found = SchemaReader.readTable(connection, "cached_rooms")
            if (expected != found) {
                return ValidationResult(false, "cached_rooms(com.cysara.changliao.data.cache.CachedRoomEntity).\n Expected:\n" + expected + "\n Found:\n" + found)
            } else {
                val deletedColumns: MutableMap<String, Column> = LinkedHashMap()
                deletedColumns.put("accountKey", Column("accountKey", "TEXT", true, 1, null, 1))
                deletedColumns.put("roomId", Column("roomId", "TEXT", true, 2, null, 1))
                deletedColumns.put("eventId", Column("eventId", "TEXT", true, 3, null, 1))
                expected = TableInfo("deleted_messages", deletedColumns, LinkedHashSet(), LinkedHashSet())
                found = SchemaReader.readTable(connection, "deleted_messages")
                if (expected != found) {
                    return ValidationResult(false, "deleted_messages(com.cysara.changliao.data.cache.DeletedMessageEntity).\n Expected:\n" + expected + "\n Found:\n" + found)
                } else {
                    val flagColumns: MutableMap<String, Column> = LinkedHashMap()
                    flagColumns.put("accountKey", Column("accountKey", "TEXT", true, 1, null, 1))
                    flagColumns.put("flag", Column("flag", "TEXT", true, 2, null, 1))
                    // notNull is false here, matching `text TEXT` with no NOT NULL, so a NOT NULL
                    // column in the database would count as a mismatch.
                    flagColumns.put("text", Column("text", "TEXT", false, 0, null, 1))
                    flagColumns.put("number", Column("number", "INTEGER", false, 0, null, 1))
                    expected = TableInfo("cache_flags", flagColumns, LinkedHashSet(), LinkedHashSet())
                    found = SchemaReader.readTable(connection, "cache_flags")
                    // This is the only path that returns a passing result.
                    return if (expected != found) ValidationResult(false, "cache_flags(com.cysara.changliao.data.cache.CacheFlagEntity).\n Expected:\n" + expected + "\n Found:\n" + found) else ValidationResult(true, null)
                }
            }
        }
    }
}
