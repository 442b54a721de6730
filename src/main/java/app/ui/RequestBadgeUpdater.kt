package app.ui

import com.cysara.changliao.MainActivity
import com.cysara.changliao.R
import kotlinx.coroutines.CoroutineScope

/**
 * Home data for MainActivity.loadHomeData(): the number of pending friend and group-join requests
 * is shown as a badge on the contacts tab; with none pending the badge is removed.
 */
class RequestBadgeUpdater(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val repository = activity.repository
        val friendRequests = repository.fetchFriendRequests().getOrNull()?.size ?: 0
        val groupRequests = repository.fetchGroupJoinRequests().getOrNull()?.size ?: 0
        val nav = activity.bottomNavigation ?: return
        val pending = friendRequests + groupRequests
        if (pending > 0) {
            nav.getOrCreateBadge(R.id.nav_contacts).number = pending
        } else {
            nav.removeBadge(R.id.nav_contacts)
        }
    }
}
