/*
 * Wallet balance, as a string and in cents, plus ledger and withdrawal lists, all with defaults.
 */
package app.model

data class WalletSnapshot(
    val balance: String = "0.00",
    val balanceCents: Long = 0,
    val ledger: List<WalletLedgerEntry> = emptyList(),
    val withdrawals: List<WithdrawalRequest> = emptyList()
)
