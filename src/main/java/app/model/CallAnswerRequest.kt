/*
 * Holds the answer text and callee key sent when answering a call.
 */
package app.model

data class CallAnswerRequest(val answer: String, val calleeKey: String)
