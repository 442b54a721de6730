package app.ui

import app.api.ApiClient
import app.model.UpdateEventData
import app.notify.EventDispatcher
import kotlin.Unit

class ContextFold(private val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Kind 0 dispatches each synced update (event name, payload); the other kinds ignore it.
     * Arguments are cast unchecked per kind, so a wrong pairing throws ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            4 -> return Unit
            3 -> return Unit
            // Serializes the payload to JSON and dispatches it under the event name
            0 -> { val eventName = p1 as String; val payload = p2 as UpdateEventData
                val j = ApiClient.instance.gson.toJson(payload)
                EventDispatcher.dispatch(eventName, j); return Unit }
            else -> return Unit
        }
    }
}
