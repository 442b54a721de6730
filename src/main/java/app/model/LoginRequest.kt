/*
 * Login credentials plus optional fields, two of them defaulting to fixed Android values.
 */
package app.model

data class LoginRequest(
    val username: String,
    val password: String,
    val deviceName: String? = "Android IM",
    val clientType: String? = "ANDROID",
    val googleCode: String? = null
)
