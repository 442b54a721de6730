/*
 * Stops a group management panel's pending work when its lifecycle owner is destroyed, dropping
 * the queued delayed search and cancelling both load jobs.
 */
package app.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class CleanupObserver(val holder: GroupManagePanel) : DefaultLifecycleObserver {

    override fun onDestroy(owner: LifecycleOwner) {
        holder.pendingSearch?.let { holder.mainHandler.removeCallbacks(it) }
        holder.loadJob?.let { it.cancel(null) }
        holder.reloadJob?.let { it.cancel(null) }
    }
}
