/*
 * Tracks one callback's place in a dispatcher and whether it is enabled. setEnabled combines the
 * requested flag with callback.isEnabled and refreshes the dispatcher only when that combined
 * value changes. unregister takes the handler out of the dispatcher's set, queue and stack, and
 * cancels any event it is handling. It then drops its dispatcher link and refreshes.
 */
package app.backpress

import backcallback.BackPressCallback
import callbacks.OnBackPressedDispatcher
import navigation.OnBackPressedDispatcherImpl

class OnBackPressedHandler(
    val callback: BackPressCallback,
    val info: OnBackPressedCallbackInfo,
) {
    val closeables: List<AutoCloseable> = emptyList()
    var dispatcher: OnBackPressedDispatcher? = null
    val childHandlers: List<OnBackPressedHandler> = emptyList()
    var enabledRequested = true
    // Enabled only while both the owner and the callback allow it.
    var effectivelyEnabled = callback.isEnabled

    fun setEnabled(enabled: Boolean) {
        this.enabledRequested = enabled
        // For example, enabled=true with a disabled callback gives false, so no refresh happens if
        // the handler was already off.
        val effective = enabled && callback.isEnabled
        if (effectivelyEnabled != effective) {
            effectivelyEnabled = effective
            val impl = dispatcher?.impl as OnBackPressedDispatcherImpl?
            impl?.refresh()
        }
    }

    fun unregister() {
        // Does nothing for a handler that was never registered or was already unregistered.
        val dispatcher = this.dispatcher ?: return
        
        // If the set no longer holds this handler, nothing else is touched.
        if ((dispatcher.handlers as LinkedHashSet<Any?>).remove(this)) {
            val parentImpl = dispatcher.impl as OnBackPressedDispatcherImpl
            
            // Removing the handler of an ongoing event cancels that event.
            if (this == parentImpl.currentHandler) {
                // The cancel call happens only in state -1, but the state is reset either way.
                if (parentImpl.eventState == -1) {
                    callback.handleCancelled()
                }
                parentImpl.currentHandler = null
                parentImpl.eventState = 0
                parentImpl.currentEvent = null
            }
            
            parentImpl.handlerQueue.remove(this)
            parentImpl.handlerStack.remove(this)
            this.dispatcher = null
            parentImpl.refresh()
        }
    }
}
