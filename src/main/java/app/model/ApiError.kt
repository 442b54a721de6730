/*
 * Carries an error reply; errcode and error must be passed, code and message default to null.
 */
package app.model

data class ApiError(
    val errcode: String?,
    val error: String?,
    val code: String? = null,
    val message: String? = null
)
