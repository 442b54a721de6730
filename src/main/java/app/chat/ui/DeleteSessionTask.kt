/*
 * Deletes one conversation through the fragment's repository, as a coroutine block. On success it
 * reloads the stored conversations, refreshes the list and shows a toast. On failure it shows the
 * error message instead.
 */
package app.chat.ui

import android.widget.Toast

import app.model.ConversationItem
import kotlinx.coroutines.CoroutineScope

class DeleteSessionTask(
    val fragment: ConversationListFragment,
    val conversation: ConversationItem,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        val result = fragment.repository.deleteConversation(conversation.id, true)
        if (result.isSuccess) {
            fragment.conversations = fragment.repository.store.loadConversations()
            fragment.refreshList()
            Toast.makeText(fragment.requireContext(), "会话已删除", Toast.LENGTH_SHORT).show()
        }
        result.exceptionOrNull()?.let {
            Toast.makeText(fragment.requireContext(), it.message, Toast.LENGTH_SHORT).show()
        }
    }
}
