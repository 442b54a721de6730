/*
 * Syncs messages, dispatches messages_synced only on a successful Result, and then dispatches
 * conversation_updated regardless of that Result.
 */
package app.notify

import android.content.Context
import app.chat2.ChatRepository
import app.ui.SyncUpdateHandler

internal suspend fun messageSyncTask(context: Context) {
    ChatRepository(context).syncMessages(SyncUpdateHandler(4)).onSuccess {
        EventDispatcher.dispatch("messages_synced", "{}")
    }
    EventDispatcher.dispatch("conversation_updated", "{}")
}
