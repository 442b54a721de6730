/*
 * Immutable record of a favorited GIF's id, media URL, file name and creation time.
 */
package app.model

data class GifFavorite(
    val id: String,
    val mediaUrl: String,
    val fileName: String,
    val createdAt: String? = null
)
