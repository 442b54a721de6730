/*
 * Saves a conversation's pin, mute or archive change through the repository and then clears the
 * refresh indicator.
 */
package app.chat.ui

import android.widget.Toast
import app.model.ConversationItem
import kotlinx.coroutines.CoroutineScope

class SessionSettingUpdateLambda(
    private val fragment: ConversationListFragment, private val session: ConversationItem,
    private val pinned: Boolean?, private val muted: Boolean?, private val archived: Boolean?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.updateSessionSettings(session, pinned, muted, archived)
}

@Suppress("DEPRECATION")
private suspend fun ConversationListFragment.updateSessionSettings(
    session: ConversationItem,
    pinned: Boolean?,
    muted: Boolean?,
    archived: Boolean?
) {
    // Null flags are passed on unchanged. Both outcomes stop refreshing, and a failure also shows
    // its message in a toast.
    repository.updateSession(session.id, pinned = pinned, muted = muted, archived = archived)
        .onSuccess {
            setRefreshing(false)
        }.onFailure {
            setRefreshing(false)
            Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
        }
}
