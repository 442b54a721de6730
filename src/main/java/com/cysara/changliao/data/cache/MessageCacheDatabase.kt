package com.cysara.changliao.data.cache

import androidx.room.Database
import androidx.room.RoomDatabase
import app.cache.CacheFlagEntity
import app.cache.CachedMessageEntity
import app.cache.CachedRoomEntity
import app.cache.DeletedMessageEntity
import app.cache.MessageDao

/** The local message cache (schema v1); its implementation is [MessageCacheDatabase_Impl]. */
@Database(
    entities = [CachedMessageEntity::class, CachedRoomEntity::class, DeletedMessageEntity::class, CacheFlagEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class MessageCacheDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
}
