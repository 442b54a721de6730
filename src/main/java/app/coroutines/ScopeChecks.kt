package app.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Runs work in a child scope: the call returns once every child finished, and a failure cancels the rest. */
object ScopeChecks {
    suspend fun <R> runChecked(block: suspend CoroutineScope.() -> R): R = coroutineScope(block)

    suspend fun <R> runScoped(block: suspend CoroutineScope.() -> R): R = coroutineScope(block)
}
