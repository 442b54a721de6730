/*
 * Fetches payout accounts for one room id through the repository and returns its result as is.
 */
package app.chat2

class GetPayoutAccountsAction(private val repository: ChatRepository) {
    suspend operator fun invoke(roomId: String) = repository.getPayoutAccounts(roomId)
}
