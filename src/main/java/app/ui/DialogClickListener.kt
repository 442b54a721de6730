package app.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import app.chat.ui.AccountFragment
import app.chat.ui.ClearCacheToastAction
import app.chat2.ChatRepository
import com.cysara.changliao.AddPayoutAccountActivity
import com.cysara.changliao.LoginActivity
import com.cysara.changliao.RedPacketActivity
import kotlinx.coroutines.launch

/**
 * One dialog-button listener for several dialogs; kind picks the target and the action:
 * 0 account center, 3 main screen, 4 settings: confirm logout;
 * 1 the bank list of the payout account form; 7 the red packet type (0 normal, 1 exclusive);
 * 8 the account tab's clear-cache confirmation.
 */
class DialogClickListener(private val kind: Int, private val target: Any) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0, 3, 4 -> logout(target as Activity)
            1 -> {
                val activity = target as AddPayoutAccountActivity
                val names = activity.bankNames
                if (which in names.indices) activity.selectBank(names[which].toString())
            }
            7 -> {
                val activity = target as RedPacketActivity
                val exclusive = which == 1
                if (activity.exclusiveMode != exclusive) {
                    activity.exclusiveMode = exclusive
                    // A member picked for an exclusive packet does not carry over to another mode.
                    activity.selectedRecipient = ""
                    activity.selectedMemberUserId = 0L
                }
                activity.refreshModeViews()
            }
            8 -> {
                val fragment = target as AccountFragment
                fragment.viewLifecycleOwner.lifecycleScope.launch { ClearCacheToastAction(fragment).run() }
            }
        }
    }

    /** The server keeps no session state to end: the stored session is dropped and login opens. */
    private fun logout(activity: Activity) {
        ChatRepository(activity).clearSession()
        val intent = Intent(activity, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finishAffinity()
    }
}
