/*
 * Holds one red packet's details; every field has a default, so an instance can be built with only
 * some values.
 */
package app.model

data class RedPacketDetail(
    val id: String = "",
    val roomId: String = "",
    val senderId: Long = 0,
    val senderName: String = "",
    val senderAvatar: String = "",
    val greeting: String = "",
    val amount: String = "0.00",
    val count: Int = 1,
    val claimedCount: Int = 0,
    val claimedAmount: String = "0.00",
    val status: String = "",
    val direct: Boolean = false,
    val exclusive: Boolean = false,
    val exclusiveUserId: Long = 0,
    val exclusiveName: String = "",
    val mineAmount: String = "",
    val claimed: Boolean = false,
    val canClaim: Boolean = false,
    val claims: List<RedPacketClaim> = emptyList(),
    val finished: Boolean = false,
    val expired: Boolean = false
)
