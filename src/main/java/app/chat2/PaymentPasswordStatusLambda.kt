package app.chat2

/**
 * Suspend block that fetches the payment password status.
 */
class PaymentPasswordStatusLambda(
    val repository: ChatRepository,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // Returns the status untyped; callers cast it to the expected type.
        return repository.scope.getPaymentPasswordStatus()
    }
}
