/*
 * Holds a room id with its display name, an optional avatar URL and an avatar colour.
 */
package app.ui

data class ForwardTarget(
    val roomId: String,
    val name: String,
    val avatarUrl: String?,
    val avatarColor: Int,
)
