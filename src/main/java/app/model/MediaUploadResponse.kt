/*
 * Media result: a URL and its content type.
 */
package app.model

data class MediaUploadResponse(
    val url: String,
    val contentType: String
)
