/*
 * Describes a file by name, content type and size when asking for an upload URL.
 */
package app.model

data class MediaUploadUrlRequest(
    val name: String,
    val contentType: String,
    val size: Long
)
