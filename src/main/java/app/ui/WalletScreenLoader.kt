/*
 * Fills the wallet screen from the personal wallet: it shows a spinner, fetches the wallet,
 * rebuilds the ledger and withdrawal lists with their empty placeholders or toasts the error, then
 * hides the spinner. Views are touched around the suspending fetch, so load must run in a
 * main-thread coroutine.
 */
package app.ui

import android.view.View
import android.widget.Toast
import com.cysara.changliao.R
import com.cysara.changliao.WalletActivity

class WalletScreenLoader(private val activity: WalletActivity) {
    suspend fun load() {
        activity.progressBar.visibility = View.VISIBLE
        activity.repository.getWallet("personal").onSuccess { wallet ->
            val ledger = wallet.ledger
            // Lists are cleared before refilling so repeated loads do not duplicate rows.
            activity.ledgerList.removeAllViews()
            activity.balanceText.text = wallet.balance
            activity.ledgerEmpty.visibility = if (ledger.isEmpty()) View.VISIBLE else View.GONE
            ledger.forEach { entry ->
                val prefix = if (entry.direction == "debit") "-" else "+"
                val color = if (entry.direction == "debit") 0xFFFA5151.toInt() else activity.getColor(R.color.green)
                activity.ledgerList.addView(
                    activity.createLedgerRow(
                        color,
                        entry.reasonLabel.ifBlank { "资金变动" },
                        "$prefix${entry.amount.removePrefix("-")}",
                        "余额 ¥${entry.balanceAfter}  ${DisplayUtils.toLocalTime(entry.createdAt)}",
                    ),
                )
            }
            val withdrawals = wallet.withdrawals
            activity.withdrawalList.removeAllViews()
            activity.withdrawalEmpty.visibility = if (withdrawals.isEmpty()) View.VISIBLE else View.GONE
            withdrawals.forEach { order ->
                val meta = listOf(order.methodLabel, order.accountName, DisplayUtils.toLocalTime(order.createdAt))
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                // Paid and approved show green, rejected red, and every other status gold.
                val statusColor = when (order.status) {
                    "paid", "approved" -> activity.getColor(R.color.green)
                    "rejected" -> 0xFFFA5151.toInt()
                    else -> activity.getColor(R.color.gold)
                }
                activity.withdrawalList.addView(activity.createLedgerRow(statusColor, "¥${order.amount}", order.statusLabel, meta))
            }
        }.onFailure { throwable ->
            Toast.makeText(activity, throwable.message, Toast.LENGTH_SHORT).show()
        }
        activity.progressBar.visibility = View.GONE
    }
}
