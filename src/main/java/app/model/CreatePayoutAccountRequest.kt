/*
 * Carries a required method string plus optional account fields; omitted fields default to empty
 * strings, and scope defaults to personal.
 */
package app.model

data class CreatePayoutAccountRequest(
    val method: String,
    val accountName: String = "",
    val accountNo: String = "",
    val bankName: String = "",
    val branchName: String = "",
    val qrUrl: String = "",
    val scope: String = "personal"
)
