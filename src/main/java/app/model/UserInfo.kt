/*
 * Immutable user profile; parameters with defaults can be omitted at construction, leaving them
 * null, or false for canCreateMeeting.
 */
package app.model

data class UserInfo(
    val id: Long,
    val publicUserId: String? = null,
    val username: String,
    val matrixUserId: String,
    val homeServer: String?,
    val displayName: String?,
    val avatarUrl: String? = null,
    val admin: Boolean? = null,
    val privileged: Boolean? = null,
    val canCreateMeeting: Boolean = false,
    val userCode: String? = null,
    val personalInviteCode: String? = null
)
