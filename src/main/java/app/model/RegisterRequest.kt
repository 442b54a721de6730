/*
 * Registration input: username, password and registrationMode are required; the rest default, with
 * deviceName and clientType set to fixed strings.
 */
package app.model

data class RegisterRequest(
    val username: String,
    val password: String,
    val inviteCode: String? = null,
    val registrationMode: String,
    val deviceName: String? = "Android IM",
    val deviceId: String? = null,
    val clientType: String? = "ANDROID",
    val channelCode: String? = null
)
