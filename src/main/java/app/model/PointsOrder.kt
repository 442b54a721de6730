/*
 * Records one order paid in points, with its receiver, phone, delivery address and status text.
 */
package app.model

data class PointsOrder(
    val id: Long,
    val productName: String,
    val points: Int,
    val receiver: String,
    val phone: String,
    val address: String,
    val status: String
)
