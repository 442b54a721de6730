/*
 * Describes a room with its members, plus optional avatar, role, media and join data.
 */
package app.model

data class RoomProfile(
    val roomId: String,
    val title: String?,
    val direct: Boolean,
    val memberCount: Int,
    val members: List<RoomProfileMember>,
    val avatarUrl: String? = null,
    val currentUserRole: String? = null,
    val allMuted: Boolean = false,
    val mediaSummary: RoomMediaSummary? = null,
    val groupId: String? = null,
    val joinQrPayload: String? = null,
)
