/*
 * Defers the identity request into a block run on invoke.
 */
package app.chat2

internal class IdentityRequestLambda(
    private val repo: ChatRepository,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = repo.api.getIdentity()
}
