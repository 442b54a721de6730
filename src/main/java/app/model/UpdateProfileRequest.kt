/*
 * Holds a display name and an avatar URL, both required non-null strings.
 */
package app.model

data class UpdateProfileRequest(
    val displayName: String,
    val avatarUrl: String
)
