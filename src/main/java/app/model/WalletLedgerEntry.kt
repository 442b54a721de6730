/*
 * Wallet ledger row with amounts kept as decimal strings; every field has a default, so it can be
 * built empty.
 */
package app.model

data class WalletLedgerEntry(
    val id: Long = 0,
    val amount: String = "0.00",
    val balanceAfter: String = "0.00",
    val direction: String = "",
    val reason: String = "",
    val reasonLabel: String = "",
    val remark: String = "",
    val createdAt: String? = null
)
