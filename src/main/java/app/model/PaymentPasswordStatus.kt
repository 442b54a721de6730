/*
 * Flag for whether a payment password is set, defaulting to false.
 */
package app.model

data class PaymentPasswordStatus(
    val set: Boolean = false
)
