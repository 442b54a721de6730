/*
 * Gives each file name one ReentrantLock shared by every instance, and can pair it with a
 * FileStore for that file.
 */
package app.filelock

import storage.FileStore
import androidx.media3.common.l_2
import java.util.concurrent.locks.ReentrantLock

private val cache = l_2(25)

// One lock per file name, shared by all instances
private val lockMap = LinkedHashMap<String, ReentrantLock>()

internal class SharedFileLock(filename: String, withFileStore: Boolean) {
    // The lock map is guarded by the cache object's monitor, so concurrent getOrPut calls for the
    // same name return one lock.
    val lock = synchronized(cache) {
        lockMap.getOrPut(filename) { ReentrantLock() }
    }
    val fileStore = if (withFileStore)
        FileStore(filename)
    else
        null
}
