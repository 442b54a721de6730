/*
 * Login result pairing a token and its type with user info.
 */
package app.model

data class LoginResponse(
    val token: String,
    val tokenType: String,
    val user: UserInfo
)
