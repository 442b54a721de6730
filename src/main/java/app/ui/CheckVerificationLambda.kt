/*
 * Fetches the identity status from the activity's repository and, only when the user is not
 * verified, shows a dialog whose message depends on the status string. A verified user or a failed
 * fetch shows nothing. Pending status gets a single negative button. Any other unverified status
 * also gets a positive button, and each button is handled by a PayoutAccountDialogListener with
 * its own int.
 */
package app.ui

import androidx.appcompat.app.AlertDialog
import com.cysara.changliao.WithdrawActivity
import app.callbacks.StringConcat

class CheckVerificationLambda(
    private val activity: WithdrawActivity,
) {
    suspend fun run() {
        activity.repository.getIdentityStatus().onSuccess { status ->
            if (!status.verified) {
                val pending = status.status == "pending"
                // Order matters: pending is checked first, and a rejected status carries the
                // reason only when it is non-blank. Any other status uses the general message.
                val message = when {
                    pending -> "\u5b9e\u540d\u8ba4\u8bc1\u5ba1\u6838\u4e2d\uff0c\u901a\u8fc7\u540e\u624d\u80fd\u7533\u8bf7\u63d0\u73b0"
                    status.status == "rejected" && status.rejectReason.isNotBlank() ->
                        StringConcat.concat("\u5b9e\u540d\u8ba4\u8bc1\u672a\u901a\u8fc7\uff1a", status.rejectReason)
                    status.status == "rejected" -> "\u5b9e\u540d\u8ba4\u8bc1\u672a\u901a\u8fc7\uff0c\u8bf7\u91cd\u65b0\u63d0\u4ea4"
                    else -> "\u8bf7\u5148\u5b8c\u6210\u5b9e\u540d\u8ba4\u8bc1\u540e\u518d\u7533\u8bf7\u63d0\u73b0\u3002\u672a\u5b9e\u540d\u53ef\u4ee5\u9886\u53d6\u7ea2\u5305\u3002"
                }

                AlertDialog.Builder(activity).apply {
                    setTitle("\u5b9e\u540d\u8ba4\u8bc1")
                    setMessage(message)
                    // The dialog cannot be dismissed with back or an outside touch, so the user
                    // has to press one of the buttons.
                    setCancelable(false)
                    setNegativeButton(
                        if (pending) "\u77e5\u9053\u4e86" else "\u53d6\u6d88",
                        PayoutAccountDialogListener(activity, 2),
                    )
                    if (!pending) {
                        setPositiveButton(
                            "\u53bb\u8ba4\u8bc1",
                            PayoutAccountDialogListener(activity, 3),
                        )
                    }
                }.show()
            }
        }
    }
}
