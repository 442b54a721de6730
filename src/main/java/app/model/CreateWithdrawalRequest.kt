/*
 * Carries a withdrawal request's fields; only the amount, given as text, is required, and the rest
 * default to empty, zero or the personal scope.
 */
package app.model

data class CreateWithdrawalRequest(
    val amount: String,
    val payoutAccountId: Long = 0,
    val method: String = "",
    val accountName: String = "",
    val accountNo: String = "",
    val bankName: String = "",
    val qrUrl: String = "",
    val remark: String = "",
    val scope: String = "personal",
)
