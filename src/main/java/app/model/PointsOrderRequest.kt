/*
 * Pairs a product id with the receiver's name, phone and address for a points order.
 */
package app.model

data class PointsOrderRequest(
    val productId: Long,
    val receiver: String,
    val phone: String,
    val address: String
)
