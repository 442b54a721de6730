/*
 * Pairs an event name string with its UpdateEventData payload; both are required.
 */
package app.model

data class UpdateEvent(
    val eventName: String,
    val data: UpdateEventData
)
