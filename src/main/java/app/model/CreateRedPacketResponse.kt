/*
 * Pairs a RedPacketDetail with an optional MessageItem, which is null when omitted.
 */
package app.model

data class CreateRedPacketResponse(val packet: RedPacketDetail, val message: MessageItem? = null)
