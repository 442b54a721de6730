/*
 * Smaller user record than UserInfo; here privileged is non-null and defaults to false.
 */
package app.model

data class UserSummary(
    val id: Long,
    val publicUserId: String? = null,
    val username: String,
    val matrixUserId: String,
    val displayName: String?,
    val avatarUrl: String? = null,
    val privileged: Boolean = false
)
