/*
 * Fetches sessions from the repository and replaces the list on success, setting networkLoaded so
 * that cached sessions are no longer applied.
 */
package app.chat.ui

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class LoadSessionsLambda(private val showError: Boolean, private val fragment: ConversationListFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.loadSessions(showError)
}

@Suppress("DEPRECATION")
private suspend fun ConversationListFragment.loadSessions(showError: Boolean) {
    try {
        // The spinner appears only for a load that shows errors, and only when the list is still
        // empty.
        if (showError && adapter.itemCount == 0) progressBar?.visibility = View.VISIBLE
        repository.fetchSessions()
            .onSuccess {
                networkLoaded = true
                conversations = it
                refreshList()
            }
            .onFailure {
                if (showError) Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
            }
    } finally {
        refreshRequested = false
        progressBar?.visibility = View.GONE
    }
}
