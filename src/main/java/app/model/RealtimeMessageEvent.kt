/*
 * Pairs a room id with one MessageItem pushed in real time.
 */
package app.model

data class RealtimeMessageEvent(
    val roomId: String,
    val message: MessageItem
)
