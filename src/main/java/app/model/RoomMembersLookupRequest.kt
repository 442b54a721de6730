/*
 * Asks for room members by username.
 */
package app.model

/**
 * The list itself is non-null but may be empty.
 */
data class RoomMembersLookupRequest(val usernames: List<String>)
