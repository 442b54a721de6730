/*
 * Routes clicks on the add-payout-account screen, and action selects the behaviour. The choices
 * are closing, picking a QR image, switching account type, choosing a bank from a dialog, or
 * validating and saving the form. Saving reads five text fields and checks those required by the
 * activity's current accountType. On success it launches PayoutSaveLambda in the activity's
 * lifecycle scope.
 */
package app.ui

import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.cysara.changliao.AddPayoutAccountActivity
import com.cysara.changliao.R

class PayoutFormClickListener(val activity: AddPayoutAccountActivity, val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> { activity.finish() }

            1 -> { activity.imagePickerLauncher.launch("image/*") }
            2 -> { activity.imagePickerLauncher.launch("image/*") }
            3 -> { activity.selectAccountType("wechat") }

            4 -> { activity.selectAccountType("alipay") }

            5 -> { activity.selectAccountType("bank") }

            6 -> {
                val builder = AlertDialog.Builder(activity).setTitle("选择开户银行")
                // The dialog lists the activity's bankNames in array order.
                val listener = DialogClickListener(1, activity)
                builder.setItems(activity.bankNames, listener)
                builder.show() }

            else -> {
                val accountInput: EditText = activity.findViewById(R.id.accountInput)
                val branchInput: EditText = activity.findViewById(R.id.branchInput)
                val cardNumberInput: EditText = activity.findViewById(R.id.cardNumberInput)
                val nameInput: EditText = activity.findViewById(R.id.nameInput)
                val otherBankInput: EditText = activity.findViewById(R.id.otherBankInput)
                // Every field is read and trimmed whatever the account type, so whitespace-only
                // input counts as empty.
                val account = accountInput.text.toString().trim()
                val branch = branchInput.text.toString().trim()
                val cardNumber = cardNumberInput.text.toString().trim()
                val cardholder = nameInput.text.toString().trim()
                val customName = otherBankInput.text.toString().trim()

                // When 其他 is selected, the typed custom name becomes the bank, so an empty custom
                // field fails the bank check below.
                val finalBankName = if (activity.selectedBank == "其他") customName else activity.selectedBank

                // The QR requirement is met either by a newly picked image or by an existing
                // qrCodeUrl. Any accountType other than wechat or alipay falls through to the
                // bank-card check.
                if (activity.accountType == "wechat") {
                    if (activity.selectedQrImage == null && activity.qrCodeUrl.isBlank()) {
                        Toast.makeText(activity, "请上传微信收款码", Toast.LENGTH_SHORT).show()
                        return
                    }
                } else if (activity.accountType == "alipay") {
                    if (cardholder.isEmpty() || account.isEmpty() || (activity.selectedQrImage == null && activity.qrCodeUrl.isBlank())) {
                        Toast.makeText(activity, "请上传支付宝收款码，并填写收款账号和收款人姓名", Toast.LENGTH_SHORT).show()
                        return
                    }
                } else {
                    if (cardholder.isEmpty() || cardNumber.isEmpty() || finalBankName.isEmpty() || branch.isEmpty()) {
                        Toast.makeText(activity, "请填写持卡人、银行卡号、开户银行和开户行", Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // The save is tied to the activity's lifecycle scope.
                // Bank: holder, card number, bank and branch. Alipay: payee name and account.
                val saveBlock = if (activity.accountType == "bank") PayoutSaveLambda(activity, cardholder, cardNumber, finalBankName, branch)
                else PayoutSaveLambda(activity, cardholder, account, "", "")
                // WeChat accounts also take the non-bank branch and pass whatever name and account
                // were typed, which may be empty.
                activity.lifecycleScope.launch(block = saveBlock)
            }
        }
    }
}
