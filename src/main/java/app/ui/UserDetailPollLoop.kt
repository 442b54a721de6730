/*
 * Calls activity.loadBalance() at once and then every 4 seconds until the scope is cancelled.
 */
package app.ui

import com.cysara.changliao.UserDetailActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.runUserDetailPoll(activity: UserDetailActivity) {
    while (isActive) {
        activity.loadBalance()
        delay(4000L)
    }
}
