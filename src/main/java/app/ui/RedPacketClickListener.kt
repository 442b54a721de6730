/*
 * Handles clicks on the red packet screen, with mode choosing the action: close the screen, pick
 * the packet type, choose an exclusive member, open the password form, or submit. Submitting
 * either saves a new six-digit payment password or checks amount and count and then opens a
 * full-screen payment dialog. In that dialog every keypad, delete and close listener shares one
 * processing flag, and the digit and delete listeners also share one input buffer.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.ui.listeners.PasswordClearListener
import com.cysara.changliao.R
import com.cysara.changliao.RedPacketActivity
import androidx.appcompat.app.AlertDialog
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class RedPacketClickListener(private val activity: RedPacketActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> activity.finish()
            1 -> {
                val builder = AlertDialog.Builder(activity).setTitle("红包类型")
                // The item order in this array fixes the index that DialogClickListener receives
                // for each packet type.
                builder.setItems(arrayOf("普通红包", "专属红包"), DialogClickListener(7, activity))
                builder.show()
            }
            2 -> {
                val roomId = activity.intent.getStringExtra("room_id").orEmpty()
                // A missing room_id extra becomes an empty string, and member picking runs as a
                // coroutine tied to the activity's lifecycle.
                activity.lifecycleScope.launch { activity.pickExclusiveMember(roomId) }
            }
            3 -> activity.showPasswordForm()
            else -> {
                // While the password form is being edited, this branch handles the click and
                // returns, so no packet is sent from it.
                if (activity.passwordEditing) {
                    val password = activity.findViewById<EditText>(R.id.passwordInput).text.toString().trim()
                    val confirm = activity.findViewById<EditText>(R.id.passwordConfirmInput).text.toString().trim()
                    val hint = activity.findViewById<EditText>(R.id.passwordHintInput).text.toString().trim()
                    // All three fields are trimmed, then the password must be exactly six digits,
                    // so "12345" and "12a456" both fail; the match with the confirmation is
                    // checked only after that.
                    if (!password.matches(Regex("\\d{6}"))) {
                        activity.showToast("支付密码必须是 6 位数字")
                    } else if (password != confirm) {
                        activity.showToast("两次输入的支付密码不一致")
                    } else {
                        // Loading is shown before the save coroutine starts, and the hint is
                        // passed along with the password.
                        activity.setLoading(true)
                        activity.lifecycleScope.launch { RedPacketPasswordSaver(activity, hint, password).save() }
                    }
                    return
                }

                val amountStr = activity.findViewById<EditText>(R.id.amountInput).text.toString().trim()
                // Direct chats and exclusive packets always use a count of one, so the count field
                // is ignored in those cases.
                val countStr = if (activity.intent.getBooleanExtra(
                        "direct",
                        false,
                    ) || activity.exclusiveMode
                ) {
                    "1"
                } else {
                    activity.findViewById<EditText>(R.id.countInput).text.toString().trim()
                }
                val greeting = activity.findViewById<EditText>(R.id.greetingInput).text.toString().trim()
                // In exclusive mode, a non-positive selectedMemberUserId stops the send at this point.
                if (activity.exclusiveMode && activity.selectedMemberUserId <= 0L) {
                    activity.showToast("请选择专属成员")
                    return
                }
                // The amount must be positive with at most two decimals: "5", "0.01" and "1.5"
                // pass, while "0", "-1", "1.234" and non-numeric text fail.
                val amount = amountStr.toBigDecimalOrNull()
                if (amount == null || amount <= BigDecimal.ZERO || amount.scale() > 2) {
                    activity.showToast("请输入正确的金额")
                    return
                }
                // Empty or non-numeric count text becomes 0 and is rejected as below one.
                val count = countStr.toIntOrNull() ?: 0
                if (count < 1) {
                    activity.showToast("请填写红包个数")
                    return
                }
                // The password check comes after the member, amount and count checks, so the
                // password form opens only once those are valid.
                if (!activity.passwordSet) {
                    activity.showToast("请先设置 6 位支付密码")
                    activity.showPasswordForm()
                    return
                }

                // Any focused field loses focus and the soft keyboard is hidden before the dialog
                // opens.
                activity.currentFocus?.let { focused ->
                    val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    manager.hideSoftInputFromWindow(focused.windowToken, 0)
                    focused.clearFocus()
                }

                // This buffer holds the typed digits and is shared by all ten digit listeners and
                // the delete listener.
                val passwordInput = StringBuilder()
                val dialog = Dialog(activity).apply {
                    setOwnerActivity(activity)
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    val sheetView = activity.layoutInflater
                        .inflate(R.layout.dialog_payment_password, null)
                    setContentView(sheetView)
                    // The window fills the screen with a transparent background and no dimming, so
                    // the inflated layout draws the whole sheet.
                    window?.apply {
                        setBackgroundDrawable(ColorDrawable(0))
                        setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                        setDimAmount(0f)
                    }
                    // The six dot views stay in order, one for each digit position.
                    val dots = listOf(
                        R.id.passwordDot1,
                        R.id.passwordDot2,
                        R.id.passwordDot3,
                        R.id.passwordDot4,
                        R.id.passwordDot5,
                        R.id.passwordDot6,
                    ).map { sheetView.findViewById<TextView>(it) }
                    val strength = sheetView.findViewById<TextView>(R.id.passwordStrength)
                    // The amount is always shown with two decimals, so input "1.5" shows as ¥1.50.
                    val displayAmount = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
                    sheetView.findViewById<TextView>(R.id.paymentAmount).text = "¥$displayAmount"
                    // Shared flag telling the keypad listeners that a payment is in progress
                    val processing = Ref.BooleanRef()
                    // Each key gets its own listener holding its digit, the shared flag and
                    // buffer, the strength view, the checked amount text, count, greeting, this
                    // dialog and the dots.
                    listOf(
                        R.id.password0 to '0',
                        R.id.password1 to '1',
                        R.id.password2 to '2',
                        R.id.password3 to '3',
                        R.id.password4 to '4',
                        R.id.password5 to '5',
                        R.id.password6 to '6',
                        R.id.password7 to '7',
                        R.id.password8 to '8',
                        R.id.password9 to '9',
                    ).forEach { (id, digit) ->
                        sheetView.findViewById<View>(id).setOnClickListener(
                            PinDigitListener(
                                digit,
                                processing,
                                passwordInput,
                                strength,
                                activity,
                                amountStr,
                                count,
                                greeting,
                                this,
                                dots,
                            ),
                        )
                    }
                    // Delete shares the flag, buffer, strength view and dots, while close and
                    // forgot-password share only the flag and this dialog and differ by mode 0 or
                    // 1.
                    sheetView.findViewById<View>(R.id.passwordDelete)
                        .setOnClickListener(PasswordClearListener(3, processing, passwordInput, strength, dots))
                    sheetView.findViewById<View>(R.id.passwordClose)
                        .setOnClickListener(PaymentDialogActionListener(processing, this, 0))
                    sheetView.findViewById<View>(R.id.forgotPassword)
                        .setOnClickListener(PaymentDialogActionListener(processing, this, 1))
                    setCancelable(true)
                }
                dialog.show()
            }
        }
    }
}
