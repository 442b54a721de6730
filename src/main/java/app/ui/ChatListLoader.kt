/*
 * Coroutine body that loads conversations from the activity's repository, stores them in messages
 * on success, then calls refresh(true) if a refresh was pending.
 */
package app.ui

import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

class ChatListLoader(private val activity: ChatActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.repository.loadConversations().onSuccess { list ->
            activity.messages = list
            // A failed load skips this block entirely, leaving messages and pendingRefresh as they
            // were.
            if (activity.pendingRefresh) {
                activity.refresh(true)
            }
        }
    }
}
