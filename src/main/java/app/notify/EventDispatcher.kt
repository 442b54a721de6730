/*
 * Sends realtime stream events to every registered listener. It first stores 'message' and
 * 'message_updated' payloads in a shared per-room map of the latest event, which trackedRooms also
 * exposes.
 */
package app.notify

import app.api.ApiClient
import app.model.RealtimeMessageEvent
import app.ui.RoomEventHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

object EventDispatcher {

    /**
     * Listeners can be added or removed while dispatch iterates over this set. The same lambda
     * instance is kept only once, and removal needs that same instance.
     */
    private val listeners = CopyOnWriteArraySet<(eventName: String, data: String) -> Any?>()

    /** Latest event payload per room. */
    val latestByRoom = ConcurrentHashMap<String, RealtimeMessageEvent>()

    /** The rooms with a latest message event, under the name the room handlers use. */
    val trackedRooms: ConcurrentHashMap<String, RealtimeMessageEvent> get() = latestByRoom

    fun addListener(listener: (eventName: String, data: String) -> Any?) {
        listeners.add(listener)
    }

    fun removeListener(listener: (eventName: String, data: String) -> Any?) {
        listeners.remove(listener)
    }

    fun dispatch(eventName: String, data: String) {
        if (eventName == "message" || eventName == "message_updated") {
            // A payload that fails to parse is skipped, but listeners still get the raw string. If
            // the handler returns null, compute removes the room's entry.
            runCatching { ApiClient.instance.getGson().fromJson(data, RealtimeMessageEvent::class.java) }
                .getOrNull()?.let { evt ->
                    latestByRoom.compute(evt.roomId) { key, current -> RoomEventHandler(6, evt)(key, current) as RealtimeMessageEvent? }
                }
        }
        listeners.forEach { it(eventName, data) }
    }
}
