package app.ui

import com.cysara.changliao.UserSearchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Searches [keyword] after a short pause; the watcher cancels this job when the text changes
 * again, so only the last input of a burst reaches the server.
 */
class DelayedUserSearch(
    private val activity: UserSearchActivity,
    private val keyword: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(300)
        activity.search(keyword)
    }
}
