/*
 * With no arguments, the status is "none" and verified is false, with every text field empty.
 */
package app.model

data class IdentityStatus(
    val status: String = "none",
    val verified: Boolean = false,
    val statusLabel: String = "",
    val realName: String = "",
    val idNumberMasked: String = "",
    val frontUrl: String = "",
    val backUrl: String = "",
    val rejectReason: String = ""
)
