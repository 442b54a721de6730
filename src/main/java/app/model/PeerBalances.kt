/*
 * Carries a user's balance and team balance as text, each defaulting to "0.00".
 */
package app.model

data class PeerBalances(
    val userId: Long = 0,
    val balance: String = "0.00",
    val teamBalance: String = "0.00"
)
