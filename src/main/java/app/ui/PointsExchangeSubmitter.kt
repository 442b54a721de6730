package app.ui

import android.content.Intent
import app.model.PointsOrderRequest
import app.model.PointsProduct
import com.cysara.changliao.PointsCheckoutActivity
import com.cysara.changliao.PointsOrdersActivity
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Places the points order for the checkout screen with the chosen address (a saved AddressStore
 * entry: receiver, phone, address). Success opens the order list and closes the checkout; failure
 * shows the error and frees the submit button for another try.
 */
class PointsExchangeSubmitter(
    private val activity: PointsCheckoutActivity,
    private val product: PointsProduct,
    private val address: JSONObject,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val request = PointsOrderRequest(
            product.id,
            address.optString("receiver"),
            address.optString("phone"),
            address.optString("address"),
        )
        activity.repository.createPointsOrder(request)
            .onSuccess {
                activity.showMessage("兑换成功")
                activity.startActivity(Intent(activity, PointsOrdersActivity::class.java))
                activity.finish()
            }
            .onFailure { error ->
                activity.ready = false
                activity.submit.isEnabled = true
                activity.submit.text = "确认下单"
                activity.showMessage(error.message ?: "兑换失败")
            }
    }
}
