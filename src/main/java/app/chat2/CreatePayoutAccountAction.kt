/*
 * Forwards a payout account request to the repository and returns its result.
 */
package app.chat2

import app.model.CreatePayoutAccountRequest

class CreatePayoutAccountAction(private val repository: ChatRepository) {
    suspend operator fun invoke(request: CreatePayoutAccountRequest) = repository.createPayoutAccount(request)
}
