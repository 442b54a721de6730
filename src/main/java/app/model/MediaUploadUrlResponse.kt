/*
 * Upload URL and storage key, alongside the file's name, type and size.
 */
package app.model

data class MediaUploadUrlResponse(
    val uploadUrl: String,
    val key: String,
    val name: String,
    val contentType: String,
    val size: Long
)
