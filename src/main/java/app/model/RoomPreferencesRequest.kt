/*
 * Holds three optional room flags, each null unless given.
 */
package app.model

data class RoomPreferencesRequest(
    val pinned: Boolean? = null,
    val muted: Boolean? = null,
    val archived: Boolean? = null,
)
