/*
 * Registers back-press callbacks with one dispatcher holder that is created on first use and ties
 * each registration to a lifecycle. addCallback wraps the callback in a handler and puts it on the
 * front of the dispatcher's stack. It then adds a lifecycle observer and stores that observer's
 * removal as a closeable on the callback. registerOnBackInvokedDispatcher feeds the same
 * dispatcher from a platform dispatcher.
 */
package app.backpress

import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.g_2
import androidx.lifecycle.w_2
import backcallback.BackPressCallback
import lambdas.LazyInitializer
import navigation.OnBackInvokedCallbackWrapper
import navigation.OnBackPressedDispatcherImpl

class BackCallbackRegistry(
    val onBackPressed: Runnable,
) {
  val lazyDispatcherHolder: Lazy<Any?> = lazy(LazyInitializer(1, this))

  fun registerOnBackInvokedDispatcher(invoker: OnBackInvokedDispatcher) {
      getDispatcherHolder().dispatcher.addInput(OnBackInvokedCallbackWrapper(invoker, 0), 1)
      // Both inputs wrap the same platform dispatcher and differ only in their numeric arguments.
      getDispatcherHolder().dispatcher.addInput(OnBackInvokedCallbackWrapper(invoker, 1000000), 0)
  }

  fun addCallback(onBackPressedCallback: BackPressCallback, owner: w_2) {
      val lifecycle = owner.e()
      // A destroyed owner gets nothing: no handler, no stack entry and no observer.
      if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
          return
      }

      val callbackInfo = OnBackPressedCallbackInfo(onBackPressedCallback, owner)
      val handler = OnBackPressedHandler(onBackPressedCallback, callbackInfo)
      onBackPressedCallback.handlers.add(handler)
      // With no dispatcher yet, this only clears the enabled flags and triggers no refresh.
      handler.setEnabled(false)

      val dispatcher = getDispatcherHolder().dispatcher
      // A duplicate add returns false, which leaves the stack untouched, but an observer is still
      // added below.
      if ((dispatcher.handlers as LinkedHashSet<Any?>).add(handler)) {
          val impl = dispatcher.impl as OnBackPressedDispatcherImpl
          require(handler.dispatcher == null) {
              "Handler '$handler' is already registered with a dispatcher"
          }
          // addFirst puts the newest handler at the front of the stack.
          impl.handlerStack.addFirst(handler)
          handler.dispatcher = dispatcher
          impl.refresh()
      }

      val observer = g_2(handler, this, lifecycle)
      lifecycle.addObserver(observer)
      onBackPressedCallback.closeables.add(AutoCloseable { lifecycle.removeObserver(observer) })
  }

  fun getDispatcherHolder(): HeaderViewHolder {
      return lazyDispatcherHolder.value as HeaderViewHolder
  }
}
