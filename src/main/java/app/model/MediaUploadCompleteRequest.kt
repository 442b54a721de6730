/*
 * Names an uploaded object by key, with the same name, type and size fields the upload URL
 * response carries.
 */
package app.model

data class MediaUploadCompleteRequest(
    val key: String,
    val name: String,
    val contentType: String,
    val size: Long
)
