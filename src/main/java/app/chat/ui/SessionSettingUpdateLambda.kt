package app.chat.ui

import android.widget.Toast
import app.model.ConversationItem

@Suppress("DEPRECATION")
private suspend fun ConversationListFragment.updateSessionSettings(
    session: ConversationItem,
    pinned: Boolean?,
    muted: Boolean?,
    archived: Boolean?
) {
    // Null arguments are passed through as-is. Only this toggle's value is set.
    repository.updateSession(session.id, pinned = pinned, muted = muted, archived = archived)
        .onSuccess {
            setRefreshing(false)
        }.onFailure {
            // The refreshing state is cleared on both outcomes. Only a failure shows its message.
            setRefreshing(false)
            Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
        }
}
