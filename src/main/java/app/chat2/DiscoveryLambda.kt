/*
 * Suspend block that fetches discovery data through the repository's scope.
 */
package app.chat2

class DiscoveryLambda(
            private val client: ChatRepository
        ): suspend () -> Any? {
            override suspend fun invoke(): Any =
                client.scope.getDiscovery()
        }
