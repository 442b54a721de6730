package app.chat2

class AppVersionLambda(
            private val client: ChatRepository,
            private val platform: String,
            private val version: String
        ): suspend () -> Any? {
            /**
             * Passes platform and version to getAppVersion and returns its result.
             */
            override suspend fun invoke(): Any =
                client.scope.getAppVersion(platform, version)
        }
