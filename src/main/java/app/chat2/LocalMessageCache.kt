/*
 * Keeps a per-account local store of chat rooms, messages, drafts, hidden rooms and a sync counter
 * (pts), backed by a DAO and one background thread. Every database read and write passes through a
 * single daemon executor. Writes go through runOnCacheThread, which after each write rebuilds an
 * in-memory CacheSnapshot of rooms, drafts, hidden ids and pts; reads go through withCacheRead.
 * When DatabaseHolder.isMainThread reports true, reads skip the database and answer from the
 * snapshot or in-memory sets, and writes are queued without waiting. Local deletions are kept both
 * as database tombstones and in a shared in-memory map, so they hide messages before the write
 * lands.
 */
package app.chat2

import android.content.Context
import android.util.Log
import app.api.ApiClient
import app.cache.CachedMessageEntity
import app.cache.CachedRoomEntity
import app.cache.CacheFlagEntity
import app.cache.DeletedMessageEntity
import app.cache.MessageDao
import app.model.MessageItem
import app.model.RoomSummary
import app.model.UpdateEvent
import com.cysara.changliao.data.cache.MessageCacheDatabase
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Instances share all state through the companion object: one executor, one snapshot and one map
 * of locally deleted ids. Several instances therefore read and write the same cache.
 */
class LocalMessageCache(context: Context, private val tokenManager: SessionPreferences) {
    private val appContext = context.applicationContext

    init {
        // Only the first instance ever created queues the database startup. initStarted stays true
        // afterwards, so later instances do not retry a failed startup.
        if (initStarted.compareAndSet(false, true)) executor.execute { initialize(this) }
    }

    // Cache entries are scoped per server and account.
    private fun getAccountKey(): String {
        // The username takes precedence over the numeric user id. With neither set, every such
        // session shares one key. Example: base URL B and username bob give the key B|bob.
        val account = tokenManager.username ?: tokenManager.userId?.toString() ?: "anonymous"
        return "${app.api.ApiUrls.baseUrl}|${account}"
    }

    fun getPtsForAccount(): Long {
        val account = getAccountKey()
        // On the main thread the snapshot answers, so the value can lag a write that is still
        // queued. Elsewhere the flag is read from the database, and the snapshot value is returned
        // if that read fails.
        return if (DatabaseHolder.isMainThread(holder)) getSnapshot(account)?.pts ?: 0L else withCacheRead(getSnapshot(account)?.pts ?: 0L) { dao -> dao.getFlag(account, "pts")?.number ?: 0L }
    }

    fun markDeletedLocally(roomId: String, eventId: String) {
        // The id goes into the in-memory set before the write is queued, so isDeletedLocally and
        // filterDeletedLocally hide it at once. The transaction records the tombstone and removes the row
        // together.
        val account = getAccountKey(); val key = DatabaseHolder.roomKey(holder, account, roomId); locallyDeletedEvents.computeIfAbsent(key) { ConcurrentHashMap.newKeySet() }.add(eventId)
        // While database is null, the transaction block is skipped and only the in-memory mark
        // remains.
        runOnCacheThread(account) { dao ->
            database?.runInTransaction(Runnable {
                dao.insertDeletedMessages(listOf(DeletedMessageEntity(account, roomId, eventId)))
                dao.deleteMessage(account, roomId, eventId)
            })
        }
    }

    fun hasWindowFlag(roomId: String): Boolean {
        // Only the flag's presence counts, so a stored 0 from setHasOlder(false) or a room clear
        // still returns true. Only clearMessages removes the flag.
        val account = getAccountKey(); return withCacheRead(false) { dao -> dao.getFlag(account, windowKey(roomId)) != null }
    }

    fun setHasOlder(roomId: String, hasOlder: Boolean) {
        val account = getAccountKey()
        // isWindowOpen treats the stored 0 as closed while the room holds fewer than sizeLimit
        // rows.
        runOnCacheThread(account) { dao -> dao.upsertFlag(CacheFlagEntity(account, windowKey(roomId), number = if (hasOlder) 1L else 0L)) }
    }

    fun isDeletedLocally(roomId: String, eventId: String): Boolean {
        // The in-memory set is checked first and short-circuits. On the main thread the tombstone
        // query is skipped, so only ids marked in this process are seen there.
        val account = getAccountKey(); return locallyDeletedEvents[DatabaseHolder.roomKey(holder, account, roomId)]?.contains(eventId) == true || withCacheRead(false) { dao -> dao.countDeletedMessage(account, roomId, eventId) > 0 }
    }

    fun filterDeletedLocally(roomId: String, messages: List<MessageItem>): List<MessageItem> {
        val account = getAccountKey()
        // When the read is skipped, only the in-memory deleted ids filter the list.
        val deletedIds = withCacheRead(locallyDeletedEvents[DatabaseHolder.roomKey(holder, account, roomId)] ?: emptySet()) { dao -> loadDeletedIds(dao, account, roomId) }
        // An empty set returns the same list instance, unfiltered.
        return if (deletedIds.isEmpty()) messages else messages.filterNot { deletedIds.contains(it.eventId) }
    }

    fun getRooms(): List<RoomSummary> {
        // Off the main thread the snapshot is rebuilt from the database first. On the main thread
        // the last snapshot is returned, or an empty list when the snapshot belongs to another
        // account.
        val account = getAccountKey(); if (!DatabaseHolder.isMainThread(holder)) withCacheRead(Unit) { reloadAccount(account, it) }; return getSnapshot(account)?.rooms ?: emptyList()
    }

    fun saveRooms(rooms: List<RoomSummary>) {
        val account = getAccountKey()
        runOnCacheThread(account) { dao ->
            database?.runInTransaction(Runnable {
                // Replaces the account's whole room list; each row carries its position in the
                // given list as its first field.
                dao.deleteRooms(account)
                if (rooms.isNotEmpty()) {
                    dao.insertRooms(rooms.mapIndexed { index, room -> CachedRoomEntity(index, account, room.roomId, ApiClient.gson.toJson(room)) })
                }
            })
        }
    }

    fun setDraft(roomId: String, value: String) {
        val account = getAccountKey()
        // A blank value, including whitespace only, deletes the draft flag instead of storing it,
        // so getDraft then returns an empty string.
        runOnCacheThread(account) { dao ->
            if (value.isBlank()) dao.deleteFlag(account, draftKey(roomId)) else dao.upsertFlag(CacheFlagEntity(account, draftKey(roomId), value))
        }
    }

    fun getDraft(roomId: String): String {
        // Drafts come from the snapshot map, which reloadAccount fills only from draft: flags with
        // non-empty text.
        val account = getAccountKey(); if (!DatabaseHolder.isMainThread(holder)) withCacheRead(Unit) { reloadAccount(account, it) }; return getSnapshot(account)?.drafts?.get(roomId).orEmpty()
    }

    fun setPts(value: Long) {
        val account = getAccountKey()
        runOnCacheThread(account) { dao ->
            val current = dao.getFlag(account, "pts")?.number ?: 0L
            // pts only moves forward: with 50 stored, 40 is ignored and 60 is written. A missing
            // flag reads as 0, so zero or negative values are never stored.
            if (value > current) dao.upsertFlag(CacheFlagEntity(account, "pts", number = value))
        }
    }

    fun removeRoomState(roomId: String) {
        val account = getAccountKey()
        runOnCacheThread(account) { dao ->
            locallyDeletedEvents.remove(DatabaseHolder.roomKey(holder, account, roomId))
            database?.runInTransaction(Runnable {
                // The window flag is set to 0 rather than deleted, so isWindowOpen reports the
                // emptied room closed until it holds sizeLimit messages again. Clearing tombstones
                // lets earlier locally deleted ids be cached again.
                dao.upsertFlag(CacheFlagEntity(account, windowKey(roomId), number = 0L))
                dao.deleteRoomMessages(account, roomId)
                dao.clearDeletedMessages(account, roomId)
            })
        }
    }

    fun getHiddenRooms(): Set<String> {
        val account = getAccountKey(); if (!DatabaseHolder.isMainThread(holder)) withCacheRead(Unit) { reloadAccount(account, it) }; return getSnapshot(account)?.hidden ?: emptySet()
    }

    fun unhideRoomInCache(roomId: String) {
        val account = getAccountKey()
        // Deleting the flag is all it takes to unhide; after the reload the room is no longer
        // listed as hidden.
        runOnCacheThread(account) { dao -> dao.deleteFlag(account, "hidden:$roomId") }
    }

    fun hideRoom(roomId: String) {
        val account = getAccountKey()
        // reloadAccount treats any hidden: flag as hidden whatever its number, so the stored 1 is
        // never read back.
        runOnCacheThread(account) { dao -> dao.upsertFlag(CacheFlagEntity(account, "hidden:$roomId", number = 1L)) }
    }

    /**
     * Off the main thread this triggers a full snapshot reload through getHiddenRooms.
     */
    fun isHidden(roomId: String): Boolean = roomId in getHiddenRooms()

    fun draftFor(roomId: String): String = getDraft(roomId)

    fun loadCachedSessions(): List<RoomSummary> = getRooms()

    /** The conversation list as last cached. */
    fun loadConversations(): List<RoomSummary> = getRooms()

    /** A hidden room shows again (a new message arrived). */
    fun restoreRoom(roomId: String) = unhideRoomInCache(roomId)

    /** Forgets whether older messages were loaded, before a window around an anchor is stored. */
    fun clearWindow(roomId: String) = clearMessages(roomId)

    /** A message deleted elsewhere: drops its cached row. */
    fun removeMessage(roomId: String, eventId: String) {
        val account = getAccountKey()
        // No tombstone is written, so a later save or event batch can cache the same message
        // again. deleteEvent is the path that keeps a message out.
        runOnCacheThread(account) { dao -> dao.deleteMessage(account, roomId, eventId) }
    }

    /** Deletes a message on this device only: it is kept out of the cache and of later pages. */
    fun deleteEvent(roomId: String, eventId: String) = markDeletedLocally(roomId, eventId)

    fun isWindowOpen(roomId: String): Boolean {
        // Defaults to open when the read is skipped or fails. Example: a flag of 0 with 999 cached
        // rows is closed and with 1000 rows is open; a missing flag or a flag of 1 is always open.
        val account = getAccountKey(); return withCacheRead(true) { dao ->
            val windowFlag = dao.getFlag(account, windowKey(roomId))?.number
            // A window flag of 0 counts as closed until the room holds at least sizeLimit messages.
            !(windowFlag != null && windowFlag == 0L && dao.countMessages(account, roomId) < sizeLimit)
        }
    }

    fun applyEventBatch(events: List<UpdateEvent>) {
        // An empty batch returns without queuing a task or reloading the snapshot.
        if (events.isEmpty()) return
        val account = getAccountKey()
        runOnCacheThread(account) { dao -> applyEvents(dao, account, events) }
    }

    private fun applyEvents(dao: MessageDao, account: String, events: List<UpdateEvent>) {
        run {
            // Events without a room id are dropped. groupBy keeps each room's events in arrival
            // order, and rooms in order of first appearance.
            val eventsByRoom = events.mapNotNull { event -> event.data.roomId?.let { it to event } }.groupBy({ it.first }, { it.second })
            val clearedRooms = LinkedHashSet<String>()
            for ((roomId, roomEvents) in eventsByRoom) {
                val newMessages = ArrayList<MessageItem>()
                var cleared = false
                for (event in roomEvents) {
                    // Deletions reach the database as they are met. New messages are collected and
                    // written together after the room's last event.
                    when (event.eventName) {
                        "message_deleted" -> {
                            val eventId = event.data.eventId
                            // The row is removed without writing a tombstone.
                            if (eventId != null) dao.deleteMessage(account, roomId, eventId)
                        }
                        "room_deleted", "history_cleared" -> {
                            // A clear wipes the room's rows, tombstones, in-memory deleted ids and
                            // window state, and discards messages already collected from this
                            // batch for the room.
                            dao.deleteRoomMessages(account, roomId)
                            dao.clearDeletedMessages(account, roomId)
                            locallyDeletedEvents.remove(DatabaseHolder.roomKey(holder, account, roomId))
                            dao.upsertFlag(CacheFlagEntity(account, windowKey(roomId), number = 0L))
                            clearedRooms.add(roomId)
                            newMessages.clear()
                            cleared = true
                        }
                        "message", "message_updated" -> {
                            val message = event.data.message
                            if (message != null) {
                                // A later message for the same room cancels the clear's summary
                                // reset and resumes collecting; a local- message, which is never
                                // cached, has the same effect. Example: [message A,
                                // history_cleared, message B] caches only B and leaves the room
                                // summary unchanged.
                                clearedRooms.remove(roomId)
                                if (!message.eventId.startsWith("local-")) newMessages.add(message)
                                cleared = false
                            }
                        }
                    }
                }
                // Written through cacheMessages, which also drops tombstoned ids and merges
                // receipt status.
                if (!cleared && newMessages.isNotEmpty()) cacheMessages(dao, account, roomId, newMessages)
            }
            // Rooms whose last relevant event was a clear get their preview, unread count and
            // mention fields reset. The list is then rewritten in the order getRoomJsons returns,
            // and room rows whose JSON fails to parse are lost in the rewrite.
            if (clearedRooms.isNotEmpty()) {
                val rooms = dao.getRoomJsons(account).mapNotNull { parseJson<RoomSummary>(it) }
                val updated = rooms.map { room ->
                    if (clearedRooms.contains(room.roomId)) room.copy(lastMessageBody = null, lastMessageSender = null, lastMessageSenderName = null, unreadCount = 0, mentioned = false, latestMentionEventId = null) else room
                }
                storeRooms(dao, account, updated)
            }
        }
    }

    fun saveMessages(roomId: String, messages: List<MessageItem>) {
        val account = getAccountKey()
        runOnCacheThread(account) { dao -> cacheMessages(dao, account, roomId, messages) }
    }

    fun saveLatestMessages(roomId: String, latest: List<MessageItem>) {
        val account = getAccountKey()
        runOnCacheThread(account) { dao ->
            if (latest.isEmpty()) {
                dao.deleteRoomMessages(account, roomId)
                return@runOnCacheThread
            }
            val keepIds = latest.map { it.eventId }
            // The page's oldest timestamp bounds the removal, with a null timestamp counting as
            // Long.MAX_VALUE. Example: timestamps 100, 200 and null give 100; if all are null, the
            // bound is Long.MAX_VALUE. The bound and the page's ids go to the DAO, and the page is
            // then saved through cacheMessages.
            val since = latest.minOf { it.timestamp ?: Long.MAX_VALUE }
            if (keepIds.isEmpty()) dao.deleteMessagesSince(account, roomId, since) else dao.deleteMessagesSinceExcept(account, roomId, since, keepIds)
            cacheMessages(dao, account, roomId, latest)
        }
    }

    fun markReadUpTo(roomId: String, upToEventId: String) {
        // A blank id returns at once. A missing user id or matrix id becomes an empty string
        // before the comparisons.
        if (upToEventId.isBlank()) return; val viewer = tokenManager.userId?.toString().orEmpty(); val provider = tokenManager.matrixUserId.orEmpty(); val account = getAccountKey()
        runOnCacheThread(account) { dao ->
            val messages = dao.getMessageJsons(account, roomId).mapNotNull { parseJson<MessageItem>(it) }
            // If the target is not cached, targetTime is null and no row can match its id, so
            // nothing is marked.
            val targetTime = messages.firstOrNull { it.eventId == upToEventId }?.timestamp
            val rows = messages.mapNotNull { message ->
                val time = message.timestamp
                // A message counts as the viewer's own if sender or senderUserId equals either the
                // user id or the matrix user id.
                val ownMessage = message.sender == viewer || message.sender == provider || message.senderUserId == viewer || message.senderUserId == provider
                // Example: a target at time 500 marks the viewer's own messages at 400 and 500 as
                // read, but not one at 600.
                val covered = message.eventId == upToEventId || (targetTime != null && time != null && time <= targetTime)
                if (ownMessage && covered && message.receiptStatus != "read") toRow(account, roomId, message.copy(receiptStatus = "read")) else null
            }
            // Only rows whose status actually changes are upserted.
            if (rows.isNotEmpty()) dao.upsertMessages(rows)
        }
    }

    fun getMessages(roomId: String): List<MessageItem> {
        // Returns an empty list on the main thread or when the read fails.
        val account = getAccountKey(); return withCacheRead(emptyList()) { dao ->
            val deletedIds = loadDeletedIds(dao, account, roomId)
            // The DAO's row order is reversed here, and rows whose JSON fails to parse are
            // skipped.
            val messages = dao.getMessageJsons(account, roomId).asReversed().mapNotNull { parseJson<MessageItem>(it) }
            messages.filterNot { deletedIds.isNotEmpty() && deletedIds.contains(it.eventId) }
        }
    }

    fun clearMessages(roomId: String) {
        val account = getAccountKey()
        // Only the window flag is deleted. Cached messages stay, and hasWindowFlag then returns
        // false.
        runOnCacheThread(account) { dao -> dao.deleteFlag(account, windowKey(roomId)) }
    }

    fun clearRoom(roomId: String) {
        val account = getAccountKey()
        runOnCacheThread(account) { dao ->
            val rooms = dao.getRoomJsons(account).mapNotNull { parseJson<RoomSummary>(it) }
            val updated = rooms.map { room ->
                if (room.roomId == roomId) room.copy(lastMessageBody = null, lastMessageSender = null, lastMessageSenderName = null, unreadCount = 0, mentioned = false, latestMentionEventId = null) else room
            }
            storeRooms(dao, account, updated)
        }
    }

    /**
     * A snapshot built for another account yields null, so after an account switch readers get
     * defaults until reloadAccount runs for the new key.
     */
    private fun getSnapshot(account: String): CacheSnapshot? = snapshot.takeIf { it.account == account }

    private fun draftKey(roomId: String) = "draft:$roomId"

    private fun windowKey(roomId: String) = "window:$roomId"

    /**
     * A missing timestamp is stored as 0 in the row's first field.
     */
    private fun toRow(account: String, roomId: String, message: MessageItem) = CachedMessageEntity(message.timestamp ?: 0L, account, roomId, message.eventId, ApiClient.gson.toJson(message))

    /**
     * Malformed JSON yields null instead of throwing, and callers drop those entries with
     * mapNotNull.
     */
    private inline fun <reified T> parseJson(raw: String): T? = runCatching { ApiClient.gson.fromJson(raw, T::class.java) }.getOrNull()

    /**
     * Rebuilds the snapshot from all of the account's flags and room rows and swaps it in with one
     * volatile write, so readers never see a half-built snapshot. Window flags are ignored, empty
     * draft texts are skipped, and any hidden: flag marks a room hidden.
     */
    private fun reloadAccount(account: String, dao: MessageDao) {
        val drafts = LinkedHashMap<String, String>()
        val hidden = LinkedHashSet<String>()
        var pts = 0L
        for (flag in dao.getFlags(account)) {
            when {
                flag.flag == "pts" -> pts = flag.number ?: 0L
                flag.flag.startsWith("draft:") -> flag.text?.takeIf { it.isNotEmpty() }?.let { drafts[flag.flag.removePrefix("draft:")] = it }
                flag.flag.startsWith("hidden:") -> hidden.add(flag.flag.removePrefix("hidden:"))
            }
        }
        val rooms = dao.getRoomJsons(account).mapNotNull { parseJson<RoomSummary>(it) }
        snapshot = CacheSnapshot(account, rooms, drafts, hidden, pts)
    }

    private fun loadDeletedIds(dao: MessageDao, account: String, roomId: String): Set<String> {
        val stored = dao.getDeletedEventIds(account, roomId).toSet()
        // The union of database tombstones and ids marked in memory, which also covers deletes
        // whose write is still queued.
        return stored + (locallyDeletedEvents[DatabaseHolder.roomKey(holder, account, roomId)] ?: emptySet())
    }

    private fun cacheMessages(dao: MessageDao, account: String, roomId: String, messages: List<MessageItem>) {
        val deletedIds = loadDeletedIds(dao, account, roomId)
        // local- ids and ids in the deleted set are never written.
        val fresh = messages.filter { !it.eventId.startsWith("local-") && !deletedIds.contains(it.eventId) }
        if (fresh.isNotEmpty()) {
            database?.runInTransaction(Runnable {
                // Existing rows for the same ids are read inside the transaction so receipt status
                // can be merged. A cached read always wins, and an incoming null takes the cached
                // value. Example: cached delivered with incoming null stays delivered; cached read
                // with incoming sent stays read.
                val cached = dao.getMessagesByEventIds(account, roomId, fresh.map { it.eventId })
                    .mapNotNull { row -> parseJson<MessageItem>(row.payload)?.let { row.eventId to it } }
                    .toMap()
                // Keep a receipt status already known to the cache.
                val rows = fresh.map { message ->
                    val cachedStatus = cached[message.eventId]?.receiptStatus
                    val merged = if (cachedStatus == "read") {
                        message.copy(receiptStatus = "read")
                    } else if (message.receiptStatus == null && cachedStatus != null) {
                        message.copy(receiptStatus = cachedStatus)
                    } else {
                        message
                    }
                    toRow(account, roomId, merged)
                }
                dao.upsertMessages(rows)
                // trimMessages runs after every upsert, inside the same transaction.
                dao.trimMessages(account, roomId)
            })
        }
    }

    private fun storeRooms(dao: MessageDao, account: String, rooms: List<RoomSummary>) {
        // The same replacement as saveRooms, but run within the current cache task instead of
        // queuing a new one.
        database?.runInTransaction(Runnable {
            dao.deleteRooms(account)
            if (rooms.isNotEmpty()) {
                dao.insertRooms(rooms.mapIndexed { index, room -> CachedRoomEntity(index, account, room.roomId, ApiClient.gson.toJson(room)) })
            }
        })
    }

    private fun <T> withCacheRead(default: T, block: (MessageDao) -> T): T {
        // When DatabaseHolder.isMainThread reports true, the block never runs and the caller gets the
        // default back. Callers therefore pass the snapshot value or an in-memory set as the
        // default.
        if (DatabaseHolder.isMainThread(holder)) return default
        val task = Callable { block(DatabaseHolder.get(holder, appContext)) }
        // On the cache thread the block runs inline, since submitting to the single-thread
        // executor from that thread and waiting would deadlock.
        if (Thread.currentThread().name == threadName) return task.call()
        // A failed read is logged and returns the default. An interrupt restores the thread's
        // interrupt flag and also returns the default.
        return try { executor.submit(task).get() } catch (e: ExecutionException) { Log.e(logTag, "message cache read failed", e.cause ?: e); default } catch (e: InterruptedException) { Thread.currentThread().interrupt(); default }
    }

    private fun runOnCacheThread(account: String, block: (MessageDao) -> Unit) {
        val task = Runnable { writeAndReload(block, account) }
        // Runs inline on the cache thread for the same reason withCacheRead does: waiting on its
        // own executor would deadlock.
        if (Thread.currentThread().name == threadName) {
            task.run()
            return
        }
        val future = executor.submit(task)
        // When isMainThread reports true, the write is queued and not awaited. Otherwise the caller
        // blocks until the write finishes, and the write's own exception is rethrown.
        if (DatabaseHolder.isMainThread(holder)) return
        // Rethrows the write's own cause, unwrapped from ExecutionException.
        try { future.get() } catch (e: ExecutionException) { throw e.cause ?: e }
    }

    private fun writeAndReload(function: (MessageDao) -> Unit, account: String) {
        // Reloading with the same DAO after each write keeps the snapshot current for main-thread
        // readers. A failure is logged and rethrown here, so the snapshot is not reloaded after a
        // failed write.
        try { val dao = DatabaseHolder.get(holder, appContext); function.invoke(dao); reloadAccount(account, dao) } catch (e: Exception) { Log.e(logTag, "message cache write failed", e); throw e }
    }

    companion object {
        /**
         * Compared against Thread.currentThread().name to detect the cache thread, so any other
         * thread with this name would also run tasks inline.
         */
        private const val threadName = "message-cache"
        private const val logTag = "LocalMessageCache"
        /**
         * The row count at which isWindowOpen treats a window flag of 0 as open.
         */
        private const val sizeLimit = 1000
        @JvmField val holder = DatabaseHolder()
        /**
         * One worker thread serializes every database task of all instances.
         */
        private val executor = Executors.newSingleThreadExecutor(::newDaemonThread)
        private val initStarted = AtomicBoolean(false)
        @JvmStatic val lock = Any()
        // Locally deleted event ids, keyed by account and room.
        private val locallyDeletedEvents = ConcurrentHashMap<String, MutableSet<String>>()
        @Volatile @JvmStatic var ready = false
        @Volatile @JvmStatic var database: MessageCacheDatabase? = null
        /**
         * Replaced wholesale by reloadAccount. getSnapshot ignores it unless its account matches.
         */
        @Volatile private var snapshot = CacheSnapshot("", emptyList(), emptyMap(), emptySet(), 0L)

        /**
         * The thread's name lets the cache thread be recognized, and as a daemon it does not keep
         * the process alive.
         */
        private fun newDaemonThread(runnable: Runnable) = Thread(runnable, threadName).apply { isDaemon = true }

        /** The cache thread's write task (runOnCacheThread): runs [function], then reloads the snapshot. */
        @JvmStatic
        fun writeAndReloadEntry(cache: LocalMessageCache, function: (MessageDao) -> Unit, account: String) = cache.writeAndReload(function, account)

        /**
         * Runs applyEvents on the given DAO directly, without queuing a task or reloading the
         * snapshot.
         */
        @JvmStatic
        fun applyEventsBatch(events: List<UpdateEvent>, account: String, cache: LocalMessageCache, dao: MessageDao) = cache.applyEvents(dao, account, events)

        /**
         * Reads pts straight from the DAO, bypassing the snapshot.
         */
        @JvmStatic
        fun getPts(account: String, dao: MessageDao): Long = dao.getFlag(account, "pts")?.number ?: 0L

        /** Stores a room's draft, or removes it when blank. */
        @JvmStatic
        fun updateDraft(roomId: String, value: String, cache: LocalMessageCache, account: String, dao: MessageDao) {
            // Same rule as setDraft, but on the given DAO with no queuing and no snapshot reload.
            if (value.isBlank()) dao.deleteFlag(account, cache.draftKey(roomId)) else dao.upsertFlag(CacheFlagEntity(account, cache.draftKey(roomId), value))
        }

        /** A new set of locally deleted ids for one account and room. */
        @JvmStatic
        fun createKeySet(key: String): MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** Records a local delete: a tombstone, and the cached row removed. */
        fun MessageDao.recordLocalDelete(account: String, roomId: String, eventId: String) {
            // Unlike markDeletedLocally, the two steps are not wrapped in a transaction here.
            insertDeletedMessages(listOf(DeletedMessageEntity(account, roomId, eventId)))
            deleteMessage(account, roomId, eventId)
        }

        /** Whether a tombstone exists for the event. */
        fun MessageDao.hasTombstone(account: String, roomId: String, eventId: String): Boolean = countDeletedMessage(account, roomId, eventId) > 0

        /**
         * Startup failures, including Errors, are logged and swallowed. The snapshot then stays
         * unloaded until a write, or a read that reloads it off the main thread.
         */
        private fun initialize(cache: LocalMessageCache) {
            try { DatabaseHolder.dbHolderInit(cache.appContext); cache.reloadAccount(cache.getAccountKey(), DatabaseHolder.get(holder, cache.appContext)) } catch (e: Throwable) { Log.e(logTag, "message cache startup failed", e) }
        }
    }
}
