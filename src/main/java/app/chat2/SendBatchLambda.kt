package app.chat2

import app.model.InviteRoomMembersRequest

class SendBatchLambda(
            private val client: ChatRepository,
            private val roomId: String,
            private val events: List<String>
        ): suspend () -> Any? {
            /**
             * Sends all the events in one InviteRoomMembersRequest to roomId.
             */
            override suspend fun invoke(): Any =
                client.scope.inviteToRoom(roomId, InviteRoomMembersRequest(events))
        }
