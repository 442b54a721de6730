/*
 * Carries one call connection candidate with its media section identifiers.
 */
package app.model

/**
 * sdpMid may be null, while sdpMLineIndex is always a non-null Int.
 */
data class CallCandidateRequest(val sdpMid: String?, val sdpMLineIndex: Int, val candidate: String)
