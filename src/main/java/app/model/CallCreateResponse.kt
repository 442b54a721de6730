/*
 * Wraps the single identifier returned once a call is created.
 */
package app.model

data class CallCreateResponse(val callId: String)
