/*
 * Immutable payload holding one target string, the only input this request carries.
 */
package app.model

data class CreateDmRequest(val target: String)
