/*
 * Carries the single event id to mark as read.
 */
package app.model

data class MarkReadRequest(
    val eventId: String
)
