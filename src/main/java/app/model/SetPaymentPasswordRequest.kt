/*
 * Carries the new password, plus an oldPassword that defaults to an empty string when omitted.
 */
package app.model

data class SetPaymentPasswordRequest(
    val password: String,
    val oldPassword: String = "",
)
