package app.chat2

class WalletLambda(
            private val client: ChatRepository,
            private val scope: String
        ): suspend () -> Any? {
            /**
             * Calls getWallet with scope and returns its result unchanged.
             */
            override suspend fun invoke(): Any =
                client.scope.getWallet(scope)
        }
