/*
 * Moves an older on-device message cache into the MessageDao tables once. importLegacyCache guards
 * the work with a global "legacy_imported" flag. It reads binary record files from the
 * message_cache directory and then the entries of the im_local_message_cache preferences file.
 * Both sources pass key/value pairs to importEntry, which splits each key into account, kind and
 * optional room, then writes rooms, messages, deleted ids or per-account flags. The old sources
 * are wiped only after the flag is stored, so an interrupted import leaves them in place for the
 * next call.
 */
package app.chat2

import app.api.ApiClient
import app.cache.CacheFlagEntity
import app.cache.CachedMessageEntity
import app.cache.CachedRoomEntity
import app.cache.DeletedMessageEntity
import app.cache.MessageDao
import app.model.MessageItem
import app.model.RoomSummary
import java.io.DataInputStream
import java.io.File

internal object LegacyCacheImporter {
    fun importLegacyCache(context: android.content.Context, dao: MessageDao) {
        // Unlocked fast path; the check is repeated inside the lock so two concurrent callers
        // cannot both run the import.
        if (dao.getFlag("", "legacy_imported") != null) return
        synchronized(this) {
            if (dao.getFlag("", "legacy_imported") != null) return
            val root = File(context.filesDir, "message_cache")
            // The directory records are processed before the preferences entries, so for the same
            // key the preferences value is written second.
            if (root.isDirectory) importMessageDirectory(root, dao)
            importPreferences(context, dao)
            // The flag is written before the sources are deleted, so a failed delete cannot cause
            // a second import.
            dao.insertFlag(CacheFlagEntity(accountKey = "", flag = "legacy_imported", number = 1L))
            root.deleteRecursively()
            // A failure to clear the preferences is swallowed because the flag already blocks
            // re-import.
            runCatching { context.getSharedPreferences("im_local_message_cache", android.content.Context.MODE_PRIVATE).edit().clear().commit() }
        }
    }

    // Each file holds one record: key length, key bytes, value type marker, value length, value bytes.
    private fun importMessageDirectory(root: File, dao: MessageDao) {
        // A null listing (missing or unreadable directory) is treated as empty.
        root.listFiles().orEmpty().forEach { file ->
            if (!file.isFile || file.name.startsWith(".")) return@forEach
            val record = runCatching {
                DataInputStream(file.inputStream().buffered()).use { input ->
                    val keyBytes = input.readInt()
                    // A length outside this range marks a corrupt file, which is skipped before
                    // any large buffer is allocated; return@forEach moves on to the next file.
                    if (keyBytes !in 1..16384) return@forEach
                    val keyRaw = ByteArray(keyBytes).also { input.readFully(it) }
                    val marker = input.readByte()
                    val dataBytes = input.readInt()
                    // Zero is allowed: the value is empty, which gives "" for text and false for a
                    // boolean.
                    if (dataBytes !in 0..32_000_000) return@forEach
                    val raw = ByteArray(dataBytes).also { if (dataBytes > 0) input.readFully(it) }
                    val text = String(raw, Charsets.UTF_8)
                    val value: Any = when (marker) {
                        1.toByte() -> text
                        // Only a first byte of 1 means true; an empty value gives false.
                        2.toByte() -> dataBytes != 0 && raw[0] == 1.toByte()
                        // Text that is not a number throws; the outer runCatching catches it and
                        // skips the file.
                        3.toByte() -> text.toLong()
                        // Malformed JSON here yields an empty set instead of skipping the record.
                        4.toByte() -> runCatching {
                            ApiClient.instance.getGson().fromJson<List<String>>(text, object : com.google.gson.reflect.TypeToken<List<String>>() {}.type).orEmpty()
                        }.getOrDefault(emptyList()).toSet()
                        else -> return@forEach
                    }
                    String(keyRaw, Charsets.UTF_8) to value
                }
            }.getOrNull() ?: return@forEach
            importEntry(dao, record.first, record.second)
        }
    }

    private fun importPreferences(context: android.content.Context, dao: MessageDao) {
        context.getSharedPreferences("im_local_message_cache", android.content.Context.MODE_PRIVATE).all.forEach { (key, value) ->
            importEntry(dao, key, value)
        }
    }

    // Keys are "<account>|<kind>|<roomId>" for per-room entries, otherwise "<account>|<kind>".
    private fun importEntry(dao: MessageDao, key: String, value: Any?) {
        // Per-room markers are tried first and must sit after a non-empty account. For example,
        // "a|messages|r1" gives ("a", "messages", "r1"), and failing those, "a|rooms" gives ("a",
        // "rooms", null).
        val (account, kind, suffix) = listOf("|messages|", "|deleted_messages|", "|latest_window|", "|draft|").firstNotNullOfOrNull { marker ->
            val index = key.indexOf(marker).takeIf { it > 0 } ?: return@firstNotNullOfOrNull null
            Triple(key.substring(0, index), marker.trim('|'), key.substring(index + marker.length))
        } ?: listOf("|rooms", "|pts", "|hidden_rooms").firstNotNullOfOrNull { marker ->
            key.takeIf { marker in it && it.length > marker.length }?.let { Triple(it.substringBefore(marker), marker.removePrefix("|"), null) }
        } ?: return
        when (kind) {
            "messages" -> {
                val room = suffix ?: return
                val messages = (value as? String)?.let { raw ->
                    runCatching { ApiClient.instance.getGson().fromJson<List<MessageItem>>(raw, object : com.google.gson.reflect.TypeToken<List<MessageItem>>() {}.type).orEmpty() }.getOrDefault(emptyList())
                }.orEmpty()
                // Missing or unparsable JSON writes nothing.
                if (messages.isEmpty()) return
                // Ids beginning "local-" are not imported, and a null timestamp is stored as 0.
                dao.insertMessages(messages.filter { !it.eventId.startsWith("local-") }.map { CachedMessageEntity(it.timestamp ?: 0L, account, room, it.eventId, ApiClient.instance.getGson().toJson(it)) })
                dao.trimMessages(account, room)
            }
            "deleted_messages" -> {
                val room = suffix ?: return
                // An empty set writes nothing.
                value.toStringSet().takeIf { it.isNotEmpty() }?.let { events -> dao.insertDeleted(events.map { DeletedMessageEntity(account, room, it) }) }
            }
            "rooms" -> {
                val rooms = (value as? String)?.let { raw ->
                    runCatching { ApiClient.instance.getGson().fromJson<List<RoomSummary>>(raw, object : com.google.gson.reflect.TypeToken<List<RoomSummary>>() {}.type).orEmpty() }.getOrDefault(emptyList())
                }.orEmpty()
                if (rooms.isEmpty()) return
                // The account's stored room list (deleteAccount clears cached_rooms only) is replaced
                // only once a non-empty room list has parsed. The list position becomes the order.
                dao.deleteAccount(account)
                dao.insertRooms(rooms.mapIndexed { order, room -> CachedRoomEntity(order, account, room.roomId, ApiClient.instance.getGson().toJson(room)) })
            }
            "latest_window" -> {
                // Only Boolean values are kept, stored as 1 or 0.
                val room = suffix ?: return
                (value as? Boolean)?.let { dao.insertFlag(CacheFlagEntity(account, "window:$room", number = if (it) 1L else 0L)) }
            }
            "pts" -> (value as? Number)?.let { dao.insertFlag(CacheFlagEntity(account, "pts", number = it.toLong())) }
            "draft" -> {
                // Blank drafts are dropped.
                val room = suffix ?: return
                (value as? String)?.takeIf { it.isNotBlank() }?.let { dao.insertFlag(CacheFlagEntity(account, "draft:$room", text = it)) }
            }
            "hidden_rooms" -> value.toStringSet().forEach { roomId -> dao.insertFlag(CacheFlagEntity(account, "hidden:$roomId", number = 1L)) }
        }
    }

    /**
     * Preferences supply Sets directly, while string values are parsed as a JSON string list;
     * anything else or bad JSON gives an empty set.
     */
    private fun Any?.toStringSet(): Set<String> = when (this) {
        is Set<*> -> mapNotNull { it as? String }.toSet()
        is String -> runCatching { ApiClient.instance.getGson().fromJson<List<String>>(this, object : com.google.gson.reflect.TypeToken<List<String>>() {}.type).orEmpty() }.getOrDefault(emptyList()).toSet()
        else -> emptySet()
    }
}
