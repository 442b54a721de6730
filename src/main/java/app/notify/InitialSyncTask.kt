/*
 * Runs one repository sync and, only if it succeeds, broadcasts two empty-payload events so
 * listeners can refresh.
 */
package app.notify

import android.content.Context
import app.chat2.ChatRepository
import app.ui.SyncUpdateHandler

object InitialSyncTask {
    suspend fun run(context: Context) {
        val result = ChatRepository(context).sync(SyncUpdateHandler(3))
        if (result.isSuccess) {
            EventDispatcher.dispatch("messages_synced", "{}")
            EventDispatcher.dispatch("conversation_updated", "{}")
        }
    }
}
