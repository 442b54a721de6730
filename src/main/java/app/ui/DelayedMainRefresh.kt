/*
 * Waits 350 ms, then refreshes the main activity's conversations; the scope argument is ignored.
 */
package app.ui

import com.cysara.changliao.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedMainRefresh(val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    
    override suspend fun invoke(scope: CoroutineScope) {
        delay(350)
        activity.refreshConversations()
    }
}
