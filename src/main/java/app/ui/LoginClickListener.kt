/*
 * Handles a tap on the login button. It reads and validates the ID and password, and also the
 * two-factor code when the code row is shown. It then shows progress, disables the button and
 * launches LoginSubmitAction in the activity's lifecycle scope.
 */
package app.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.cysara.changliao.LoginActivity
import kotlinx.coroutines.launch

/**
 * 登录按钮点击：校验输入后在后台发起登录。
 */
internal class LoginClickListener(
    private val idInput: TextInputEditText,
    private val passwordInput: TextInputEditText,
    private val codeInput: TextInputEditText,
    private val activity: LoginActivity,
    private val codeLayout: LinearLayout,
    private val progressBar: ProgressBar?,
    private val loginButton: MaterialButton?
) : View.OnClickListener {

    override fun onClick(view: View?) {
            val username = idInput.text?.toString()?.trim().orEmpty()
            // The password is not trimmed, so surrounding spaces are sent as typed, while the ID
            // and code are trimmed.
            val password = passwordInput.text?.toString().orEmpty()
            val twoFactorCode = codeInput.text?.toString()?.trim().orEmpty()

            if (username.isBlank() || password.isBlank()) {
                Toast.makeText(activity, "请输入用户ID和密码", Toast.LENGTH_SHORT).show()
                return
            }
            // The code is checked only while its row is visible, and it must be exactly six
            // digits, so "12345" or "12a456" is rejected.
            if (codeLayout.visibility == View.VISIBLE && !twoFactorCode.matches(Regex("\\d{6}"))) {
                Toast.makeText(activity, "请输入6位动态验证码", Toast.LENGTH_SHORT).show()
                codeInput.requestFocus()
                return
            }

            // 加载状态
            val bar = progressBar!!
            val button = loginButton!!
            bar.visibility = View.VISIBLE
            // The button is disabled to block repeat taps. LoginSubmitAction receives the bar and the
            // button.
            button.isEnabled = false

            // lifecycleScope ties the submit coroutine to the activity, so it is cancelled if the
            // activity is destroyed.
            activity.lifecycleScope.launch {
                LoginSubmitAction(activity, username, password, twoFactorCode, bar, button, codeLayout, codeInput).run()
            }
        }
}
