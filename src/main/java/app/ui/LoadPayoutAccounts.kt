/*
 * Fetches the payout accounts for the activity's current wallet scope and rebuilds the account
 * list from the result. On success the container is cleared, the empty-state text is toggled, and
 * one inflated row is added per account, with click handlers that pass the account back to the
 * activity. On failure only a toast is shown.
 */
package app.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.cysara.changliao.PayoutAccountsActivity
import com.cysara.changliao.R
import kotlinx.coroutines.CoroutineScope

/**
 * 加载收款账户列表，并逐行渲染到列表容器中。
 */
internal class LoadPayoutAccounts(private val activity: PayoutAccountsActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
            val result = activity.repository.fetchPayoutAccounts(activity.walletScope.value)
            if (result.isSuccess) {
                val response = result.getOrThrow()
                // Clearing first keeps rows from an earlier load from piling up when this runs
                // again.
                activity.accountList.removeAllViews()
                activity.emptyText.visibility = if (response.isEmpty()) View.VISIBLE else View.GONE
                response.forEach { account ->
                    val row = LayoutInflater.from(activity)
                        .inflate(R.layout.item_payout_account, activity.accountList, false)
                    // A blank method label falls back to the raw method, e.g. label "" with method
                    // "bank" and name "acct" gives "bank · acct".
                    row.findViewById<TextView>(R.id.account_name).text =
                        "${account.methodLabel.ifBlank { account.method }} · ${account.accountName}"
                    row.findViewById<TextView>(R.id.account_number).text = DisplayUtils.describeAccount(account)
                    row.setOnClickListener { activity.showDialog(account) }
                    row.findViewById<View>(R.id.set_default_button).setOnClickListener { activity.setDefault(account) }
                    activity.accountList.addView(row)
                }
            }
            // Only a failed result has an exception, so this toast appears only on failure, and
            // any rows from an earlier load stay on screen.
            result.exceptionOrNull()?.let { Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show() }
        }
}
