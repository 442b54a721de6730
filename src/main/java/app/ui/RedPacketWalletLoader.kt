/*
 * Fills RedPacketActivity with the personal wallet balance and the payment password state, fetched
 * one after the other. Each result is applied only on success. A failure is skipped silently and
 * leaves the earlier text and passwordSet unchanged. A failed wallet request does not stop the
 * password status request.
 */
package app.ui

import android.widget.TextView
import com.cysara.changliao.R
import com.cysara.changliao.RedPacketActivity

class RedPacketWalletLoader(
    private val activity: RedPacketActivity
) {
    suspend fun load() {
        val walletResult = activity.repository.getWallet("personal")
        if (walletResult.isSuccess) {
            val wallet = walletResult.getOrThrow()
            activity.findViewById<TextView>(R.id.walletBalanceText).text = "个人余额 ¥${wallet.balance}"
        }

        val paymentResult = activity.repository.getPaymentPasswordStatus()
        if (paymentResult.isSuccess) {
            val paymentStatus = paymentResult.getOrThrow()
            activity.passwordSet = paymentStatus.set
            activity.findViewById<TextView>(R.id.passwordCardButton).text =
                if (paymentStatus.set) "修改支付密码" else "设置支付密码"
        }
    }
}
