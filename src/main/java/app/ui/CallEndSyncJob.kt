/*
 * Suspend block that calls IncomingCallActivity.syncMessages for the given activity and discards
 * any exception it throws.
 */
package app.ui

import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.CoroutineScope

class CallEndSyncJob(private val activity: IncomingCallActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { IncomingCallActivity.syncMessages(activity) }
    }
}
