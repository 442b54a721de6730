/*
 * Fills an empty message input with the saved draft, read on the IO dispatcher, and moves the
 * cursor to its end; empty drafts and destroyed activities are skipped.
 */
package app.ui

import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun prefillInput(activity: ChatActivity) {
    val draft: String = withContext(Dispatchers.IO) { activity.loadDraft() ?: "" }
    if (draft.isEmpty() || activity.isDestroyed) return

    val input = activity.messageInput
    if (!input.text.isNullOrEmpty()) return
    input.setText(draft)
    input.setSelection(input.text?.length ?: 0)
}
