/*
 * Submits the login request for LoginActivity and handles the result. In both outcomes the
 * progress bar is hidden and the button is enabled again. On success, crypto is initialised,
 * MainActivity is started and the login screen finishes. On failure, the message is shown, and a
 * message about Google verification also reveals the code field.
 */
package app.ui

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.cysara.changliao.LoginActivity
import com.cysara.changliao.MainActivity
import app.chat2.ChatRepository

class LoginSubmitAction(
    private val activity: LoginActivity,
    private val account: String,
    private val password: String,
    private val verificationCode: String,
    private val progressBar: ProgressBar,
    private val loginButton: MaterialButton,
    private val codeLayout: LinearLayout,
    private val codeInput: TextInputEditText,
) {
    suspend fun run() {
        // A blank verification code is sent as null rather than as an empty string.
        val result = activity.repository.login(
            account,
            password,
            verificationCode.ifBlank { null }
        )
        progressBar.visibility = View.GONE
        loginButton.isEnabled = true
        result.onSuccess {
            ChatRepository(activity).initCrypto()
            activity.startActivity(Intent(activity, MainActivity::class.java))
            activity.finish()
        }.onFailure { error ->
            val msg = error.message ?: "登录失败"
            // Any of these three server messages means a dynamic code is required. The code field
            // is made visible and focused, and the keyboard is requested from a posted runnable.
            if (msg.contains("已开启 Google 验证") ||
                msg.contains("请输入 6 位动态验证码") ||
                msg.contains("Google 动态验证码错误")
            ) {
                codeLayout.visibility = View.VISIBLE
                codeInput.requestFocus()
                codeInput.post { LoginActivity.showKeyboard(activity, codeInput) }
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
