/*
 * Holds a payout account's method, bank or QR details and its review status; every field has a
 * default, so it can be built with no arguments.
 */
package app.model

data class PayoutAccount(
    val id: Long = 0,
    val method: String = "",
    val methodLabel: String = "",
    val accountName: String = "",
    val accountNo: String = "",
    val bankName: String = "",
    val branchName: String = "",
    val qrUrl: String = "",
    val status: String = "",
    val statusLabel: String = "",
    val reviewRemark: String = ""
)
