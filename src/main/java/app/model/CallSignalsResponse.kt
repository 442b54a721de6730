/*
 * Wraps a list of call signals, empty when none is passed.
 */
package app.model

data class CallSignalsResponse(val signals: List<CallSignalItem> = emptyList())
