/*
 * Fills an empty conversation list from the sync cache, which is read on the IO dispatcher.
 */
package app.chat.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InitialSessionsLambda(private val fragment: ConversationListFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.loadInitialSessions()
}

@Suppress("DEPRECATION")
private suspend fun ConversationListFragment.loadInitialSessions() {
    val cached = withContext(Dispatchers.IO) {
        repository.syncManager.loadCachedSessions()
    }
    // The cache is ignored if the fragment is detached, if it is empty, or if a network load has
    // already filled the list, so it never overwrites newer data.
    if (!isAdded || cached.isEmpty() || networkLoaded || conversations.isNotEmpty()) return
    conversations = cached
    refreshList()
}
