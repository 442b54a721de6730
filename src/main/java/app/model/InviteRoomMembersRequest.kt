/*
 * Holds the list of member strings for one room invite request.
 */
package app.model

data class InviteRoomMembersRequest(
    val members: List<String>
)
