package app.ui

import app.api.ApiClient
import app.model.UpdateEventData
import app.notify.EventDispatcher
import kotlin.Unit

class SyncUpdateHandler(private val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Kind 0 dispatches each synced update (event name, payload); the other kinds ignore it.
     * Arguments are cast unchecked per kind, so a wrong pairing throws ClassCastException.
     */
    override fun invoke(first: Any?, second: Any?): Any? {
        when (kind) {
            4 -> return Unit
            3 -> return Unit
            // Serializes the payload to JSON and dispatches it under the event name
            0 -> { val eventName = first as String; val payload = second as UpdateEventData
                val json = ApiClient.instance.gson.toJson(payload)
                EventDispatcher.dispatch(eventName, json); return Unit }
            else -> return Unit
        }
    }
}
