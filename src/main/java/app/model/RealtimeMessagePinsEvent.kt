/*
 * Pairs a room id with a list of PinnedMessageItem entries.
 */
package app.model

data class RealtimeMessagePinsEvent(
    val roomId: String,
    val pins: List<PinnedMessageItem>
)
