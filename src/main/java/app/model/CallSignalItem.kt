/*
 * Holds one call signal: a numeric id, event name and string payload.
 */
package app.model

data class CallSignalItem(
    val id: Long,
    val eventName: String,
    val data: String,
)
