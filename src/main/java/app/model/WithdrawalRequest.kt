/*
 * Record of one withdrawal request; every field has a default, so a no-argument instance has id 0,
 * the text amount "0.00" and a null createdAt.
 */
package app.model

data class WithdrawalRequest(
    val id: Long = 0,
    val amount: String = "0.00",
    val method: String = "",
    val methodLabel: String = "",
    val accountName: String = "",
    val accountNo: String = "",
    val bankName: String = "",
    val branchName: String = "",
    val qrUrl: String = "",
    val status: String = "",
    val statusLabel: String = "",
    val remark: String = "",
    val reviewRemark: String = "",
    val createdAt: String? = null
)
