/*
 * Carries whether a message deletion applies to everyone, plus an optional reason that defaults to
 * empty.
 */
package app.model

data class DeleteMessageRequest(
    val forEveryone: Boolean,
    val reason: String = "",
)
