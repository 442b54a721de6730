/*
 * Carries a nullable room id, message and event id, plus a pts Long that defaults to 0.
 */
package app.model

data class UpdateEventData(
    val roomId: String?,
    val pts: Long = 0,
    val message: MessageItem?,
    val eventId: String?
)
