package app.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [block] on the IO dispatcher and returns its result. */
suspend fun <T> withIoDispatcher(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)
