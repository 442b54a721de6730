/*
 * Supplies a saved-state Bundle in one of two modes fixed by the constructor. The registry
 * constructor registers itself, so the registry can call saveState later.
 */
package app.restore

import android.os.Bundle
import state.StateProvider
import state.StateRegistry

class RestoredClassesProvider : StateProvider {
    // 0: saves state for an ActivityContext, 1: saves the class names to restore
    private val mode: Int
    private val target: Any

    constructor(source: ActivityContext) {
        mode = 0
        target = source
    }

    constructor(registry: StateRegistry) {
        mode = 1
        target = LinkedHashSet<String>()
        // Registration happens during construction, so the registry knows this provider as soon as
        // it exists.
        registry.registerProvider("androidx.savedstate.Restarter", this)
    }

    override fun saveState(): Bundle = when (mode) {
        0 -> Bundle().apply {
            (target as ActivityContext).host().javaClass
        }
        else -> Bundle().apply {
            // Saves a copy of the set in insertion order; an empty set saves an empty list.
            putStringArrayList("classes_to_restore", ArrayList(target as LinkedHashSet<String>))
        }
    }
}
