package app.ui

import com.cysara.changliao.MainActivity
import com.cysara.changliao.R
import kotlinx.coroutines.CoroutineScope

/**
 * The conversation refresh of MainActivity.refreshConversations(): the rooms are fetched and the
 * unread messages of rooms that are neither muted nor archived are summed into the badge of the
 * chats tab. isLoading is cleared when the load ends, and a refresh asked for meanwhile
 * (pendingRefresh) runs once more.
 */
class UnreadBadgeUpdater(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val rooms = activity.repository.fetchRooms().getOrNull()
            val nav = activity.bottomNavigation
            if (rooms != null && nav != null) {
                val unread = rooms.filter { !it.muted && !it.archived }.sumOf { it.unreadCount }
                if (unread > 0) {
                    // Counts above 99 are shown as "99+" by the badge itself.
                    val badge = nav.getOrCreateBadge(R.id.nav_chats)
                    badge.maxCharacterCount = 3
                    badge.number = unread
                } else {
                    nav.removeBadge(R.id.nav_chats)
                }
            }
        } finally {
            activity.isLoading = false
        }
        if (activity.pendingRefresh) {
            activity.pendingRefresh = false
            activity.refreshConversations()
        }
    }
}
