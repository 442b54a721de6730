/*
 * Runs RecentMediaQuery on the IO dispatcher, then passes the resulting media list to the
 * activity's attachment adapter back on the calling context.
 */
package app.ui

import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatMediaLoader(private val activity: ChatActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.mediaAttachmentAdapter.submitItems(withContext(Dispatchers.IO, RecentMediaQuery(activity)))
    }
}
