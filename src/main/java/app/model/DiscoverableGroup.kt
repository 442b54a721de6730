package app.model

/** 可发现群聊。 */
data class DiscoverableGroup(
    val roomId: String,
    val groupId: String,
    val title: String,
    val avatarUrl: String?,
    val description: String,
    val memberCount: Int,
    val joined: Boolean,
    val pending: Boolean,
)
