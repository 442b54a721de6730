/*
 * Returns the saved draft for the chat activity's current room from the sync manager.
 */
package app.ui

import com.cysara.changliao.ChatActivity

suspend fun ChatActivity.loadDraft() = repository.syncManager.getDraft(roomId)
