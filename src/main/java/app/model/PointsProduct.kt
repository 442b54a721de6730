/*
 * Describes a points-priced product with stock; unset extras default to empty lists, enabled and
 * zero price.
 */
package app.model

data class PointsProduct(
    val id: Long,
    val name: String,
    val points: Int,
    val stock: Int,
    val description: String,
    val specification: String = "",
    val images: List<String> = emptyList(),
    val enabled: Boolean = true,
    val price: Double = 0.0
)
