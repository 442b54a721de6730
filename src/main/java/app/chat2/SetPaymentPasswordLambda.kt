package app.chat2

import app.model.SetPaymentPasswordRequest

/**
 * Suspend block that sends the new payment password and its confirmation.
 */
class SetPaymentPasswordLambda(
    val repository: ChatRepository,
    val password: String,
    val oldPassword: String,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // Both values are sent as given; whether they match is not checked here.
        return repository.scope.updatePaymentPassword(
            request = SetPaymentPasswordRequest(
                password = password,
                oldPassword = oldPassword
            )
        )
    }
}
