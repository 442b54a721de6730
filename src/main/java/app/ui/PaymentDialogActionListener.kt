package app.ui

import android.app.Dialog
import android.view.View
import com.cysara.changliao.RedPacketActivity
import kotlin.jvm.internal.Ref

/**
 * The payment sheet's close (0) and forgot-password (1) links. Neither acts while a payment is
 * being processed; forgot-password closes the sheet and opens the password form.
 */
class PaymentDialogActionListener(
    private val processing: Ref.BooleanRef,
    private val dialog: Dialog,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (processing.element) return
        dialog.dismiss()
        if (action == 1) {
            (dialog.ownerActivity as? RedPacketActivity)?.showPasswordForm()
        }
    }
}
