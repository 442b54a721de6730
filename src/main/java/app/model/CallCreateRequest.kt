/*
 * Bundles what creating a call needs: callee, room, type, offer and caller key.
 */
package app.model

data class CallCreateRequest(val calleeId: Long, val roomId: String, val type: String, val offer: String, val callerKey: String)
