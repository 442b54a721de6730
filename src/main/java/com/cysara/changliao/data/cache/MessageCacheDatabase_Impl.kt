package com.cysara.changliao.data.cache

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import app.cache.CacheDao
import app.cache.MessageCacheOpenDelegate
import app.cache.MessageDao
import kotlin.reflect.KClass

/**
 * The database implementation Room looks up by name (`MessageCacheDatabase_Impl`): the schema
 * is in [MessageCacheOpenDelegate], the queries in [CacheDao].
 */
class MessageCacheDatabase_Impl : MessageCacheDatabase() {
    private val messageDao: Lazy<MessageDao> = lazy { CacheDao(this) }

    override fun createOpenDelegate(): RoomOpenDelegate = MessageCacheOpenDelegate(this)

    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(), HashMap(), *TABLES)

    override fun clearAllTables() {
        performClear(false, *TABLES)
    }

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        mapOf(MessageDao::class to emptyList())

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> =
        emptyList()

    override fun messageDao(): MessageDao = messageDao.value

    /** Sets up the invalidation tracker's log on a freshly opened connection (the delegate's onOpen). */
    fun initInvalidationTracker(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
    }

    private companion object {
        val TABLES = arrayOf("cached_messages", "cached_rooms", "deleted_messages", "cache_flags")
    }
}
