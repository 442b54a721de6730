/*
 * Identifies a removed message by its room id and event id.
 */
package app.model

data class RealtimeMessageDeletedEvent(
    val roomId: String,
    val eventId: String
)
