/*
 * Immutable room member record: username, matrixUserId and nullable displayName must be passed,
 * while the other fields default to null or false.
 */
package app.model

data class RoomProfileMember(
    val userId: Long? = null,
    val username: String,
    val matrixUserId: String,
    val displayName: String?,
    val accountCancelled: Boolean = false,
    val role: String? = null,
    val privileged: Boolean = false,
    val mentionToken: String? = null,
    val avatarUrl: String? = null
)
