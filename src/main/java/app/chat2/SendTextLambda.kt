package app.chat2

class SendTextLambda(
            private val client: ChatRepository,
            private val eventId: String
        ): suspend () -> Any? {
            /**
             * Calls getWallet with eventId and returns its result unchanged.
             */
            override suspend fun invoke(): Any =
                client.scope.getWallet(eventId)
        }
