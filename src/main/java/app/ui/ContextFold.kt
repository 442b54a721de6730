package app.ui

import kotlinx.coroutines.ThreadContextElement
import x4.z_2
import app.api.ApiClient
import app.model.UpdateEventData
import app.notify.EventDispatcher
import kotlin.Unit
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function2

class ContextFold(private val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Arguments are cast unchecked per kind, so a wrong pairing throws ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            4 -> return Unit
            3 -> return Unit
            2 -> return CoroutineContext.DefaultImpls.a(p1 as CoroutineContext, p2 as CoroutineContext.Element)
            // Serializes the payload to JSON and dispatches it under the event name
            0 -> { val eventName = p1 as String; val payload = p2 as UpdateEventData
                val j = ApiClient.instance.gson.toJson(payload)
                EventDispatcher.dispatch(eventName, j); return Unit }
            5 -> return p1 as Boolean

            1 -> return CombinedContext.a(p1 as String, p2 as CoroutineContext.Element)
            6 -> return (p1 as CoroutineContext).plus(p2 as CoroutineContext.Element)
            7 -> return (p1 as CoroutineContext).plus(p2 as CoroutineContext.Element)
            // Counts ThreadContextElements; a count of 0 is replaced by the element itself
            8 -> {
                val acc = p1
                val el = p2 as CoroutineContext.Element
                if (el !is ThreadContextElement<*>) return acc
                // A non-Int accumulator counts as 1. Starting from 0, the first element replaces
                // it, the second gives 2, the third 3.
                val count = (acc as? Int) ?: 1
                return if (count == 0) el else count + 1
            }
            // Keeps the first ThreadContextElement found
            9 -> {
                val acc = p1 as ThreadContextElement<*>?
                val el = p2 as CoroutineContext.Element
                // Once one is found, later elements are ignored; the result is null if none is
                // found.
                if (acc != null) return acc
                return el as? ThreadContextElement<*>
            }
            // Updates each ThreadContextElement and stores the returned state with the element
            else -> {
                val state = p1 as z_2
                val el = p2 as CoroutineContext.Element
                if (el is ThreadContextElement<*>) {
                    // b and c are written at the same index d, and d advances only here, so b[i]
                    // pairs with c[i]; both arrays need a slot per ThreadContextElement.
                    val teString = el.updateThreadContext(state.a)
                    val index = state.d
                    state.b[index] = teString
                    state.d = index + 1
                    state.c[index] = el
                }
                return state
            }
        }
    }
}
