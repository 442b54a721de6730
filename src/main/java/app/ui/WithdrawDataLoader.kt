/*
 * Loads the withdraw screen's data for the current wallet scope: the wallet balance first, then
 * the payment methods, with each fetch awaited in turn. A failed balance fetch changes nothing and
 * shows no message, while a failed method fetch shows a toast.
 */
package app.ui

import android.widget.TextView
import android.widget.Toast
import com.cysara.changliao.R
import com.cysara.changliao.WithdrawActivity

class WithdrawDataLoader(private val activity: WithdrawActivity) {
    suspend fun load() {
        activity.repository.getWallet(activity.getWalletScope()).onSuccess { wallet ->
            activity.balance = wallet.balance
            activity.findViewById<TextView>(R.id.walletBalanceView).text = "可提现余额 ¥${wallet.balance}"
        }
        activity.repository.getPayoutAccounts(activity.getWalletScope()).onSuccess { response ->
            // Bank cards are only usable once approved (or when no review status is set).
            val methods = response.filterNot { it.method == "bank" && it.status.isNotBlank() && it.status != "approved" }
            activity.paymentMethods = methods
            // True only when filtering removed every method and at least one was pending. For
            // example, a lone bank card with status "pending" leaves methods empty, so the
            // under-review text is shown.
            val pendingBankCard = methods.isEmpty() && response.isNotEmpty() && response.any { it.status == "pending" }
            if (pendingBankCard) {
                activity.selectedMethod = null
                activity.findViewById<TextView>(R.id.selectedMethodNameView).text = "银行卡审核中"
                activity.findViewById<TextView>(R.id.selectedMethodSubtitleView).text = "审核通过后才能提现"
                return@onSuccess
            }
            // Keeps the earlier selection if its id is still listed, otherwise picks the first
            // method, or passes null when none remain.
            activity.showSelectedMethod(activity.selectedMethod?.let { selected -> methods.firstOrNull { it.id == selected.id } } ?: methods.firstOrNull())
        }.onFailure { Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show() }
    }
}
