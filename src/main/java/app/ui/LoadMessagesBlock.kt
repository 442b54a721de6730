package app.ui

import app.model.MessagesPage
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

/** The room's messages from the local cache as a first page, or null when the cache holds none. */
class LoadMessagesBlock(private val activity: ChatActivity) : suspend (CoroutineScope) -> MessagesPage? {
    override suspend fun invoke(scope: CoroutineScope): MessagesPage? {
        val messages = activity.repository.syncManager.getMessages(activity.conversationId)
        // Older pages may still be on the server, so the page says there is more.
        return if (messages.isEmpty()) null else MessagesPage(messages, null, null, hasMore = true)
    }
}
