package app.ui

/**
 * A piece of work run from a coroutine (`lifecycleScope.launch { task.run() }`): the loaders and
 * senders that implement it keep their state in the constructor and do the work in run().
 */
interface SuspendFunction<T> {
    suspend fun run(): T
}
