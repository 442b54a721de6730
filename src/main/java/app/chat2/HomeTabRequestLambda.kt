/*
 * Defers the home tab request into a block run on invoke.
 */
package app.chat2

internal class HomeTabRequestLambda(
    private val repo: ChatRepository,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = repo.api.getAppHomeTab()
}
