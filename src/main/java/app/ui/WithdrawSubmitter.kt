/*
 * Submits a withdrawal for the wallet scope the activity reports and locks the confirm UI while it
 * runs. The class can be passed wherever a suspend (CoroutineScope) -> Unit is expected, and
 * invoke ignores the scope and just calls submit.
 */
package app.ui

import android.view.View
import android.widget.Toast
import app.model.CreateWithdrawalRequest
import com.cysara.changliao.R
import com.cysara.changliao.WithdrawActivity
import kotlinx.coroutines.CoroutineScope

class WithdrawSubmitter(
    private val activity: WithdrawActivity,
    private val amountText: String,
    private val payoutAccountId: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = submit()

    suspend fun submit() {
        activity.progressBar.visibility = View.VISIBLE
        // Disabling confirm blocks a second submission while the request is in flight. The button
        // and progress bar are restored only on failure, because success closes the screen.
        activity.findViewById<View>(R.id.btnConfirmWithdraw).isEnabled = false
        val repo = activity.repository
        val withdrawType = activity.getWalletScope()
        repo.createWithdrawal(
            CreateWithdrawalRequest(
                amount = amountText,
                payoutAccountId = payoutAccountId,
                scope = withdrawType
            )
        ).onSuccess {
            Toast.makeText(activity, "提现申请已提交", Toast.LENGTH_SHORT).show()
            activity.finish()
        }.onFailure {
            activity.progressBar.visibility = View.GONE
            activity.findViewById<View>(R.id.btnConfirmWithdraw).isEnabled = true
            Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
        }
    }
}
