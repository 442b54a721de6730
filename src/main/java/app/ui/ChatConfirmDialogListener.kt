package app.ui

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.launch

/**
 * The positive button of the chat screen's confirm dialogs. Kind 2 ("清空历史消息") clears this
 * account's history of the current chat; the session is captured now so a later switch is not
 * cleared by mistake.
 */
class ChatConfirmDialogListener(private val kind: Int, private val activity: ChatActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (kind == 2) {
            val sessionId = activity.currentSessionId
            activity.lifecycleScope.launch { ClearHistoryCoroutine(activity, sessionId).execute() }
        }
    }
}
