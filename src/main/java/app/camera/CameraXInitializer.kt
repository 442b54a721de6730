/*
 * Starts camera initialization at most once and gives every caller a future that completes with
 * the shared CameraProvider. Under impl.lock, a stored initFuture is reused. Otherwise a new one
 * is chained after impl.configFuture, stored, and given a completion callback. The first caller
 * receives a wrapped future, and later callers receive the stored one.
 */
package app.camera

import android.content.Context
import app.callbacks.CameraSystem
import app.callbacks.SwitchAsyncFunction
import app.callbacks.SwitchCallback
import app.callbacks.SwitchFunction
import executors.CameraExecutors
import executors.SwitchTask
import functions.FunctionAdapter
import futures.FutureChain
import futures.FutureHandle
import futures.FutureUtils

abstract class CameraXInitializer {
    companion object {
        @JvmStatic
        fun getInstance(context: Context): FutureHandle {
            val impl = CameraProvider.instance.impl
            // Reuse a running initialization, otherwise start one
            val future = synchronized(impl.lock) {
                val existing = impl.initFuture
                if (existing != null) {
                    existing
                } else {
                    val cameraSystem = CameraSystem(context, null)
                    val chain = FutureChain.from(impl.configFuture)
                    val initTask = SwitchTask(1, cameraSystem)
                    val initFunction = SwitchAsyncFunction(16, initTask)
                    val initExecutor = CameraExecutors.defaultExecutor()
                    val initFuture = FutureUtils.transformAsync(chain, initFunction, initExecutor)
                    impl.initFuture = initFuture
                    // The callback gets the same CameraSystem that the init task used, so it sees
                    // the same instance once initialization finishes.
                    FutureUtils.addCallback(initFuture, SwitchCallback(impl, cameraSystem, context, 14), CameraExecutors.defaultExecutor())
                    FutureUtils.nonCancellationPropagating(initFuture)
                }
            }
            val toProvider = SwitchFunction1(0)
            val adapter = FunctionAdapter(toProvider)
            val executor = CameraExecutors.defaultExecutor()
            // The initialization result is discarded, and the future completes with
            // CameraProvider.instance.
            return FutureUtils.transform(future, SwitchFunction(20, adapter), executor)
        }
    }
}
