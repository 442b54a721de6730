/*
 * Describes one home tab by its name, link and optional discovery id.
 */
package app.model

data class AppHomeTab(
    val name: String,
    val discoveryId: Long?,
    val link: String
)
