/*
 * Fetches the friends version string; a missing or null entry yields an empty string.
 */
package app.chat2

class ContactsVersionLambda(private val repository: ChatRepository) : suspend () -> String {
    override suspend fun invoke(): String {
        return repository.scope.getFriendsVersion()["version"] as String? ?: ""
    }
}
