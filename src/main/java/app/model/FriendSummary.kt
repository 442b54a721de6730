/*
 * Holds one friend's ids, names, optional remark, status text, cancellation flag and optional
 * last-seen time as immutable fields.
 */
package app.model

data class FriendSummary(
    val id: Long,
    val userId: Long,
    val publicUserId: String? = null,
    val username: String,
    val matrixUserId: String,
    val displayName: String?,
    val remark: String? = null,
    val status: String,
    val accountCancelled: Boolean = false,
    val lastSeenAt: String? = null
)
