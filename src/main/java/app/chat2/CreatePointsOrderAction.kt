/*
 * Forwards a points order request to the repository and returns its result unchanged.
 */
package app.chat2

import app.model.PointsOrderRequest

class CreatePointsOrderAction(private val repository: ChatRepository) {
    suspend operator fun invoke(request: PointsOrderRequest) = repository.createPointsOrder(request)
}
