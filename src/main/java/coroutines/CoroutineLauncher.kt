package coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch as launchJob
import kotlinx.coroutines.withContext as switchContext

/**
 * Starts the app's coroutine jobs (the form callers in Java and Kotlin share). [defaults] is the
 * mask of arguments left at their default (3: context and start); a null [context] means none.
 */
object CoroutineLauncher {
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Any?, defaults: Int): Job =
        scope.launchJob(context ?: EmptyCoroutineContext) { block() }

    /** A job whose body does not need the scope. */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend () -> Any?, defaults: Int): Job =
        scope.launchJob(context ?: EmptyCoroutineContext) { block() }

    suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T = switchContext(context, block)
}
