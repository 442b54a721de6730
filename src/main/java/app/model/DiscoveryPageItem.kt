/*
 * Immutable discovery entry with sort key, name, link and optional extras.
 */
package app.model

data class DiscoveryPageItem(
    val id: Long,
    val sortOrder: Int,
    val name: String,
    val iconUrl: String?,
    val link: String,
    val description: String?,
    val enabled: Boolean?
)
