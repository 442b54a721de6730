/*
 * Deletes one payout account through the repository. On success it launches LoadPayoutAccounts in
 * the activity's lifecycle scope to reload the list, and on failure it shows the error message in
 * a short toast.
 */
package app.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.model.PayoutAccount
import com.cysara.changliao.PayoutAccountsActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PayoutAccountDeleter(private val activity: PayoutAccountsActivity, private val account: PayoutAccount) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var result = activity.repository.deleteAccount(account.id)
        result.getOrNull()?.let {
            // Reload the account list after a successful change
            activity.lifecycleScope.launch(block = LoadPayoutAccounts(activity))
        }
        result.exceptionOrNull()?.let { Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show() }
    }
}
