package app.chat2

/**
 * Only forwards id to scope.deletePayoutAccount and returns that result.
 */
internal class DeletePayoutAccount(private val service: ChatRepository, private val id: Long) { suspend operator fun invoke() = service.scope.deletePayoutAccount(id) }
