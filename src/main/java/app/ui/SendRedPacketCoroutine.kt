/*
 * Creates a red packet for the room named in the activity's intent. On success it dismisses the
 * pay dialog, shows a toast and finishes the activity, and on failure it passes the error message
 * to onCreateFailed.
 */
package app.ui

import android.app.Dialog
import app.model.CreateRedPacketRequest
import com.cysara.changliao.RedPacketActivity

class SendRedPacketCoroutine(
    val activity: RedPacketActivity,
    val totalAmountInput: String,
    val packetCount: Int,
    val greeting: String,
    val paymentPassword: String,
    val payDialog: Dialog,
    val onCreateFailed: (String) -> Unit,
) {
    suspend fun execute() {
        val roomId = activity.intent.getStringExtra("room_id").orEmpty()
        // Outside exclusive mode the exclusive user id is 0L, otherwise it is the selected
        // member's id.
        val exclusiveUserId =
            if (activity.exclusiveMode) activity.selectedMemberUserId else 0L
        val result = activity.repository.createRedPacket(
            roomId,
            CreateRedPacketRequest(
                amount = totalAmountInput,
                count = packetCount,
                greeting = greeting,
                paymentPassword = paymentPassword,
                exclusiveUserId = exclusiveUserId,
            ),
        )
        result.onSuccess {
            payDialog.dismiss()
            activity.showToast("\u7ea2\u5305\u5df2\u53d1\u51fa")
            activity.finish()
        }.onFailure {
            onCreateFailed.invoke(it.message ?: "\u652f\u4ed8\u5931\u8d25")
        }
        // Loading is cleared after both outcomes, including after finish on success.
        activity.setLoading(false)
    }
}
