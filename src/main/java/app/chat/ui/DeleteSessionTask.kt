package app.chat.ui

import android.widget.Toast

import app.model.ConversationItem

class DeleteSessionTask(
    val fragment: ConversationListFragment,
    val conversation: ConversationItem,
) : suspend (s4.y_2) -> Unit {

    override suspend fun invoke(scope: s4.y_2) {
        // Completes either way with a single toast: success reloads the list from the store, and
        // failure shows the exception's message.
        val result = fragment.repository.deleteConversation(conversation.id, true)
        if (result.isSuccess) {
            fragment.conversations = fragment.repository.store.loadConversations()
            fragment.renderConversations()
            Toast.makeText(fragment.K(), "会话已删除", Toast.LENGTH_SHORT).show()
        }
        result.exceptionOrNull()?.let {
            Toast.makeText(fragment.K(), it.message, Toast.LENGTH_SHORT).show()
        }
    }
}
