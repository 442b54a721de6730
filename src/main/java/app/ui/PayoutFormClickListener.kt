package app.ui

import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.cysara.changliao.AddPayoutAccountActivity

/**
 * One listener type serves several views, and action picks the behaviour. 0 closes, 1 and 2 open
 * the image picker, 3 to 5 set the account type, 6 opens the bank list, and any other value
 * validates and saves.
 */
class PayoutFormClickListener(val activity: AddPayoutAccountActivity, val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val v = activity
        when (action) {
            0 -> { v.finish() }

            1 -> { v.imagePickerLauncher.launch("image/*") }
            2 -> { v.imagePickerLauncher.launch("image/*") }
            3 -> { v.selectAccountType("wechat") }

            4 -> { v.selectAccountType("alipay") }

            5 -> { v.selectAccountType("bank") }

            6 -> {
                val builder = AlertDialog.Builder(v).setTitle("选择开户银行")
                val listener = DialogClickListener(1, v)
                builder.setItems(v.bankNames, listener)
                builder.show() }

            else -> {
                val activity = v
                val et1: EditText = activity.findViewById(2131361886)
                val et2: EditText = activity.findViewById(2131361949)
                val et3: EditText = activity.findViewById(2131361964)
                val et4: EditText = activity.findViewById(2131362397)
                val et5: EditText = activity.findViewById(2131362459)
                val name = et1.text.toString().trim()
                val code = et2.text.toString().trim()
                val bank = et3.text.toString().trim()
                val cardholder = et4.text.toString().trim()
                val customName = et5.text.toString().trim()

                // When "其他" is selected, the bank name is taken from the custom-name field instead
                // of the list choice.
                val finalBankName = if (activity.selectedBank == "其他") customName else activity.selectedBank

                // Any type other than wechat or alipay is checked as a bank account. A missing
                // required field shows a toast and stops before saving.
                if (activity.accountType == "wechat") {
                    // A QR code counts as given if a new image was picked or a URL is already
                    // held.
                    if (activity.selectedQrImage == null && activity.qrCodeUrl.isBlank()) {
                        Toast.makeText(activity, "请上传微信收款码", Toast.LENGTH_SHORT).show()
                        return
                    }
                } else if (activity.accountType == "alipay") {
                    if (cardholder.isEmpty() || name.isEmpty() || (activity.selectedQrImage == null && activity.qrCodeUrl.isBlank())) {
                        Toast.makeText(activity, "请上传支付宝收款码，并填写收款账号和收款人姓名", Toast.LENGTH_SHORT).show()
                        return
                    }
                } else {
                    if (cardholder.isEmpty() || bank.isEmpty() || finalBankName.isEmpty() || code.isEmpty()) {
                        Toast.makeText(activity, "请填写持卡人、银行卡号、开户银行和开户行", Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // The save is tied to the activity's lifecycle scope.
                val coroutineScope = activity.lifecycleScope
                // Bank: holder, card number, bank and branch. Alipay: payee name and account.
                val houseCoroutine = if (activity.accountType == "bank") PayoutSaveLambda(activity, cardholder, bank, finalBankName, code)
                else PayoutSaveLambda(activity, cardholder, name, "", "")
                coroutineScope.launch(block = houseCoroutine)
            }
        }
    }
}
