package app.chat2

/**
 * Only forwards messageId to scope.deletePayoutAccount and returns that result.
 */
internal class RecallMessage(private val service: ChatRepository, private val messageId: Long) { suspend operator fun invoke() = service.scope.deletePayoutAccount(messageId) }
