/*
 * Records one claim: claimant, amount as text and as a Long, time, and a flag; every field has a
 * default.
 */
package app.model

data class RedPacketClaim(
    val userId: Long = 0,
    val displayName: String = "",
    val avatarUrl: String = "",
    val amount: String = "0.00",
    val amountCents: Long = 0,
    val claimedAt: Long = 0,
    val bestLuck: Boolean = false
)
