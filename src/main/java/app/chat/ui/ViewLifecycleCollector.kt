/*
 * Clears the refresh indicator every 15 seconds while the fragment's view is started.
 */
package app.chat.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class ViewLifecycleCollector(private val fragment: ConversationListFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.observeViewLifecycle()
}

@Suppress("DEPRECATION")
private suspend fun ConversationListFragment.observeViewLifecycle() {
    val viewOwner = viewLifecycleOwner
    // Returns at once if the view is already destroyed. Otherwise repeatOnLifecycle cancels the
    // loop on stop, restarts it on start, and suspends until the view is destroyed.
    if (viewOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
    viewOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        while (isActive) {
            delay(15_000)
            setRefreshing(false)
        }
    }
}
