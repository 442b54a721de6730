/*
 * Immutable record of one group join request; only roomId and groupTitle have defaults.
 */
package app.model

data class GroupJoinRequest(
    val roomId: String = "",
    val groupTitle: String = "",
    val id: Long,
    val displayName: String,
    val username: String,
    val message: String
)
