package app.model

/** 用户码对应的用户。`displayName` 可为 null。 */
data class UserCodeUser(
    val username: String,
    val displayName: String?,
    val avatarUrl: String? = null,
)
