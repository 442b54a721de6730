/*
 * Describes one image's media link, thumbnail link and file details; every field may be null.
 */
package app.model

data class AlbumImage(
    val mediaUrl: String? = null,
    val thumbnailUrl: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val fileSize: Long? = null
)
