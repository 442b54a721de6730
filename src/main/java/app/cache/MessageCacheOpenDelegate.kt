package app.cache

import app.chat.SqlExecutor
import app.chat.actions.SendImageCoroutine
import app.db.Connection
import app.db.delegate.OpenDelegate
import app.db.schema.ColumnSchema
import app.db.schema.IndexSchema
import app.db.schema.TableSchema
import app.media.CameraHelper
import app.support.SchemaReader
import com.cysara.changliao.data.cache.MessageCacheDatabase_Impl
import kotlin.concurrent.withLock

/**
 * The first hash is the same string that createAllTables writes into room_master_table, so a
 * schema change has to update both places together.
 */
class MessageCacheOpenDelegate(val database: MessageCacheDatabase_Impl) : OpenDelegate(1, "313a8ae4b9118e18afe7b1b4ec34c263", "3353226ef2eac2e3246fb12a8927060a") {
    override fun createAllTables(connection: Connection) {
        // The primary key spans account, room and event, so storing one event twice for the same
        // account and room hits the key instead of adding a row.
        SqlExecutor.execute(connection,
            "CREATE TABLE IF NOT EXISTS `cached_messages` (`accountKey` TEXT NOT NULL, `roomId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`accountKey`, `roomId`, `eventId`))")
        // This index's name, columns and order must match the IndexSchema checked in
        // onValidateSchema, or validation reports a mismatch.
        SqlExecutor.execute(connection,
            "CREATE INDEX IF NOT EXISTS `index_cached_messages_accountKey_roomId_timestamp` ON `cached_messages` (`accountKey`, `roomId`, `timestamp`)")
        SqlExecutor.execute(connection,
            "CREATE TABLE IF NOT EXISTS `cached_rooms` (`accountKey` TEXT NOT NULL, `roomId` TEXT NOT NULL, `position` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`accountKey`, `roomId`))")
        SqlExecutor.execute(connection,
            "CREATE TABLE IF NOT EXISTS `deleted_messages` (`accountKey` TEXT NOT NULL, `roomId` TEXT NOT NULL, `eventId` TEXT NOT NULL, PRIMARY KEY(`accountKey`, `roomId`, `eventId`))")
        SqlExecutor.execute(connection,
            "CREATE TABLE IF NOT EXISTS `cache_flags` (`accountKey` TEXT NOT NULL, `flag` TEXT NOT NULL, `text` TEXT, `number` INTEGER, PRIMARY KEY(`accountKey`, `flag`))")
        SqlExecutor.execute(connection,
            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // room_master_table holds a single row with id 42. INSERT OR REPLACE overwrites that row
        // on a repeat run instead of failing on the primary key.
        SqlExecutor.execute(connection,
            "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '313a8ae4b9118e18afe7b1b4ec34c263')")
    }

    /**
     * Only the four entity tables are dropped. room_master_table survives, and its row is
     * overwritten when createAllTables runs again.
     */
    override fun dropAllTables(connection: Connection) {
        SqlExecutor.execute(connection, "DROP TABLE IF EXISTS `cached_messages`")
        SqlExecutor.execute(connection, "DROP TABLE IF EXISTS `cached_rooms`")
        SqlExecutor.execute(connection, "DROP TABLE IF EXISTS `deleted_messages`")
        SqlExecutor.execute(connection, "DROP TABLE IF EXISTS `cache_flags`")
    }

    override fun onCreate(connection: Connection) {
    }

    override fun onOpen(connection: Connection) {
        val db: SendImageCoroutine = this.database
        val tracker = db.invalidationTracker()
        val triggerTracker = tracker.triggerTracker
        val queryOnly = connection.prepare("PRAGMA query_only").use { statement ->
            statement.step()
            statement.getLong(0) != 0L
        }
        // The modification log can only be set up on a writable connection.
        if (!queryOnly) {
            SqlExecutor.execute(connection, "PRAGMA temp_store = MEMORY")
            // With recursive triggers on, SQLite also fires delete triggers for rows that REPLACE
            // conflict resolution removes.
            SqlExecutor.execute(connection, "PRAGMA recursive_triggers = 1")
            // Dropping first means a log left over from an earlier open is never reused, so the
            // new log starts empty.
            SqlExecutor.execute(connection, "DROP TABLE IF EXISTS room_table_modification_log")
            if (triggerTracker.useTempTable) {
                SqlExecutor.execute(connection,
                    "CREATE TEMP TABLE IF NOT EXISTS room_table_modification_log (table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)")
            } else {
                // Without TEMP the log is created as an ordinary table in the main database
                // instead of the per-connection temp schema.
                SqlExecutor.execute(connection,
                    "CREATE TEMP TABLE IF NOT EXISTS room_table_modification_log (table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)".replace("TEMP", ""))
            }
            // The flag is set under the table-state lock so that the tracker syncs against the
            // freshly created log.
            val tableStates = triggerTracker.tableStates
            tableStates.lock.withLock {
                tableStates.needsSync = true
            }
        }
        synchronized(tracker.clientLock) {
            val client = tracker.multiInstanceClient
            if (client != null) {
                // When a multi-instance client exists, a service intent is required, and its
                // absence throws IllegalStateException.
                val intent = tracker.serviceIntent ?: throw IllegalStateException("Required value was null.")
                client.start(intent)
            }
        }
    }

    override fun onPreMigrate(connection: Connection) {
    }

    override fun onPostMigrate(connection: Connection) {
        // Trigger names are collected completely before any DROP runs, so the select statement is
        // closed before the schema changes on the same connection.
        val triggerNames = buildList {
            connection.prepare("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { statement ->
                while (statement.step()) {
                    add(statement.getText(0))
                }
            }
        }

        for (triggerName in triggerNames) {
            if (triggerName.startsWith("room_fts_content_sync_")) {
                SqlExecutor.execute(connection, "DROP TRIGGER IF EXISTS " + triggerName)
            }
        }
    }

    /**
     * The tables are checked in order: cached_messages, cached_rooms, deleted_messages,
     * cache_flags. The first mismatch returns its expected and found text, and CameraHelper(true,
     * null) comes back only when all four match.
     */
    override fun onValidateSchema(connection: Connection): CameraHelper {
        var columns: MutableMap<String, ColumnSchema> = LinkedHashMap()
        // The values 1, 2 and 3 follow the PRIMARY KEY column order in createAllTables, and 0
        // marks columns outside the key.
        columns.put("accountKey", ColumnSchema("accountKey", 1, 1, "TEXT", true, null))
        columns.put("roomId", ColumnSchema("roomId", 2, 1, "TEXT", true, null))
        columns.put("eventId", ColumnSchema("eventId", 3, 1, "TEXT", true, null))
        columns.put("timestamp", ColumnSchema("timestamp", 0, 1, "INTEGER", true, null))
        columns.put("payload", ColumnSchema("payload", 0, 1, "TEXT", true, null))
        val indices: MutableSet<IndexSchema> = LinkedHashSet()
        // The expected index is non-unique, with all three columns ascending, as in the CREATE
        // INDEX statement.
        indices.add(IndexSchema(
            "index_cached_messages_accountKey_roomId_timestamp",
            false,
            listOf("accountKey", "roomId", "timestamp"),
            listOf("ASC", "ASC", "ASC")
        ))
        var expected = TableSchema("cached_messages", columns, LinkedHashSet(), indices)
        var found = SchemaReader.readTable(connection, "cached_messages")
        if (expected != found) {
            return CameraHelper(false, "cached_messages(com.cysara.changliao.data.cache.CachedMessageEntity).\n Expected:\n" + expected + "\n Found:\n" + found)
        } else {
            columns = LinkedHashMap()
            columns.put("accountKey", ColumnSchema("accountKey", 1, 1, "TEXT", true, null))
            columns.put("roomId", ColumnSchema("roomId", 2, 1, "TEXT", true, null))
            columns.put("position", ColumnSchema("position", 0, 1, "INTEGER", true, null))
            columns.put("payload", ColumnSchema("payload", 0, 1, "TEXT", true, null))
            expected = TableSchema("cached_rooms", columns, LinkedHashSet(), LinkedHashSet())
            found = SchemaReader.readTable(connection, "cached_rooms")
            if (expected != found) {
                return CameraHelper(false, "cached_rooms(com.cysara.changliao.data.cache.CachedRoomEntity).\n Expected:\n" + expected + "\n Found:\n" + found)
            } else {
                val deletedColumns: MutableMap<String, ColumnSchema> = LinkedHashMap()
                deletedColumns.put("accountKey", ColumnSchema("accountKey", 1, 1, "TEXT", true, null))
                deletedColumns.put("roomId", ColumnSchema("roomId", 2, 1, "TEXT", true, null))
                deletedColumns.put("eventId", ColumnSchema("eventId", 3, 1, "TEXT", true, null))
                expected = TableSchema("deleted_messages", deletedColumns, LinkedHashSet(), LinkedHashSet())
                found = SchemaReader.readTable(connection, "deleted_messages")
                if (expected != found) {
                    return CameraHelper(false, "deleted_messages(com.cysara.changliao.data.cache.DeletedMessageEntity).\n Expected:\n" + expected + "\n Found:\n" + found)
                } else {
                    val flagColumns: MutableMap<String, ColumnSchema> = LinkedHashMap()
                    flagColumns.put("accountKey", ColumnSchema("accountKey", 1, 1, "TEXT", true, null))
                    flagColumns.put("flag", ColumnSchema("flag", 2, 1, "TEXT", true, null))
                    // text and number are the only nullable columns, matching the missing NOT NULL
                    // in createAllTables.
                    flagColumns.put("text", ColumnSchema("text", 0, 1, "TEXT", false, null))
                    flagColumns.put("number", ColumnSchema("number", 0, 1, "INTEGER", false, null))
                    expected = TableSchema("cache_flags", flagColumns, LinkedHashSet(), LinkedHashSet())
                    found = SchemaReader.readTable(connection, "cache_flags")
                    return if (expected != found) CameraHelper(false, "cache_flags(com.cysara.changliao.data.cache.CacheFlagEntity).\n Expected:\n" + expected + "\n Found:\n" + found) else CameraHelper(true, null)
                }
            }
        }
    }
}
