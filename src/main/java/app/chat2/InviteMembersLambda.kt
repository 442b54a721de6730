/*
 * Holds the room id and member list until invoked, so no invite is sent when the object is built,
 * only when the suspend block runs.
 */
package app.chat2

import app.model.InviteRoomMembersRequest

class InviteMembersLambda(
            private val client: ChatRepository,
            private val roomId: String,
            private val members: List<String>
        ): suspend () -> Any? {
            /**
             * Sends all the members in one InviteRoomMembersRequest to roomId.
             */
            override suspend fun invoke(): Any =
                client.scope.inviteToRoom(roomId, InviteRoomMembersRequest(members))
        }
