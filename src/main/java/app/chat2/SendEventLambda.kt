package app.chat2

class SendEventLambda(
            private val client: ChatRepository,
            private val roomId: String,
            private val eventId: String
        ): suspend () -> Any? {
            /**
             * Passes roomId and eventId to getAppVersion and returns its result.
             */
            override suspend fun invoke(): Any =
                client.scope.getAppVersion(roomId, eventId)
        }
