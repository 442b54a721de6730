/*
 * Holds the single user code sent as an add-friend request body.
 */
package app.model

data class AddFriendRequest(
    val userCode: String
)
