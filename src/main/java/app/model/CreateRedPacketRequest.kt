/*
 * Bundles the amount as a string and an Int count; greeting defaults to empty and exclusiveUserId
 * to 0.
 */
package app.model

data class CreateRedPacketRequest(
    val amount: String,
    val count: Int,
    val greeting: String = "",
    val paymentPassword: String,
    val exclusiveUserId: Long = 0
)
