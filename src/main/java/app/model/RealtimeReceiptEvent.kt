/*
 * Ties a reader to an event in a room; receiptStatus may be null.
 */
package app.model

data class RealtimeReceiptEvent(
    val roomId: String,
    val eventId: String,
    val reader: String,
    val receiptStatus: String?
)
