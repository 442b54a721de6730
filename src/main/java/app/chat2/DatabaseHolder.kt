package app.chat2

import android.content.Context
import android.os.Looper
import androidx.room.Room
import app.cache.MessageDao
import com.cysara.changliao.data.cache.MessageCacheDatabase

/**
 * Opens the message cache database once per process and hands out its DAO. The first open also
 * imports the old file/preferences cache ([LegacyCacheImporter]).
 */
class DatabaseHolder {
    @Volatile
    private var database: MessageCacheDatabase? = null

    companion object {
        private const val FILE_NAME = "message_cache.db"

        /**
         * True where the cache must not block: on the main thread reads answer from the in-memory
         * snapshot and writes are queued without waiting.
         */
        fun isMainThread(holder: DatabaseHolder): Boolean = Looper.myLooper() == Looper.getMainLooper()

        /** The key of one account's room in the in-memory sets. */
        fun roomKey(holder: DatabaseHolder, account: String, roomId: String): String = "$account\u0000$roomId"

        fun get(holder: DatabaseHolder, context: Context): MessageDao = open(holder, context).messageDao()

        /** Opens the database of the shared holder ahead of the first query. */
        fun dbHolderInit(context: Context) {
            open(LocalMessageCache.holder, context)
        }

        private fun open(holder: DatabaseHolder, context: Context): MessageCacheDatabase {
            holder.database?.let { return it }
            synchronized(holder) {
                holder.database?.let { return it }
                val appContext = context.applicationContext
                val db = Room.databaseBuilder(appContext, MessageCacheDatabase::class.java, FILE_NAME).build()
                LegacyCacheImporter.importLegacyCache(appContext, db.messageDao())
                holder.database = db
                LocalMessageCache.database = db
                return db
            }
        }
    }
}
