/*
 * Carries only the text reason given when a call ends.
 */
package app.model

data class CallEndRequest(
    val reason: String,
)
