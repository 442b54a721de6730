/*
 * Passes an identity submission to the repository and returns whatever the repository returns.
 */
package app.chat2

import app.model.SubmitIdentityRequest

class UpdateIdentityAction(private val repository: ChatRepository) {
    suspend operator fun invoke(request: SubmitIdentityRequest) = repository.updateIdentity(request)
}
