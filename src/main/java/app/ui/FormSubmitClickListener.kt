/*
 * Handles a click by validating and submitting either registration or a group join request, with
 * mode choosing the path. The loosely typed fields are cast at click time to the views and
 * activities each path expects, so a listener built with other types throws ClassCastException on
 * click. Both paths launch their work in the owning activity's lifecycleScope.
 */
package app.ui

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.model.DiscoverableGroup
import com.google.android.material.textfield.TextInputEditText
import com.cysara.changliao.RegisterActivity
import com.cysara.changliao.UserSearchActivity
import kotlinx.coroutines.launch

// Mode 0 submits the register form; any other mode submits the group dialog of the user search,
// where the fields hold the button, activity, group, input and dialog instead.
class FormSubmitClickListener(val usernameInput: TextView, val passwordInput: KeyEvent.Callback, val inviteCodeInput: Any, val activity: KeyEvent.Callback, val progressBar: KeyEvent.Callback, val mode: Int):View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // Username and invite code are trimmed but the password is not, so surrounding
                // spaces count toward its length.
                val username = (usernameInput as TextInputEditText).text?.toString()?.trim().orEmpty()
                val password = (passwordInput as TextInputEditText).text?.toString().orEmpty()
                val invite = (inviteCodeInput as TextInputEditText).text?.toString()?.trim().orEmpty()
                val registerActivity = activity as RegisterActivity
                // Checks run in order and stop at the first failure with a toast; a two-character
                // username is rejected before the password is checked.
                if (username.length < 3) {
                    Toast.makeText(registerActivity, "\u7528\u6237\u540d\u81f3\u5c11 3 \u4e2a\u5b57\u7b26", Toast.LENGTH_SHORT).show()
                    return
                }
                if (password.length < 8) {
                    Toast.makeText(registerActivity, "\u5bc6\u7801\u81f3\u5c11 8 \u4e2a\u5b57\u7b26", Toast.LENGTH_SHORT).show()
                    return
                }
                if (invite.isEmpty()) {
                    Toast.makeText(registerActivity, "\u8bf7\u8f93\u5165\u9080\u8bf7\u7801", Toast.LENGTH_SHORT).show()
                    return
                }
                // Only a non-empty invite reaches this check, so codes of one to three characters
                // are rejected here.
                if (invite.isNotEmpty() && invite.length < 4) {
                    Toast.makeText(registerActivity, "\u9080\u8bf7\u7801\u81f3\u5c11 4 \u4f4d", Toast.LENGTH_SHORT).show()
                    return
                }
                // The bar is shown before the launch and is passed to submitRegister along with
                // the inputs.
                val bar = progressBar as ProgressBar
                bar.isVisible = true
                registerActivity.lifecycleScope.launch {
                    registerActivity.submitRegister(username, password, invite, bar)
                }
            }
            else -> {
                val button = usernameInput as Button
                // Disabled before launching so repeated taps cannot start a second submit.
                // GroupJoinSubmitter receives the button.
                button.isEnabled = false
                // In this path passwordInput holds the activity, activity holds the text input and
                // progressBar holds the dialog.
                val searchActivity = passwordInput as UserSearchActivity
                val scope = searchActivity.lifecycleScope
                val input = activity as EditText
                val dialog = progressBar as AlertDialog
                val group = inviteCodeInput as DiscoverableGroup
                scope.launch {
                    GroupJoinSubmitter(searchActivity, group, input, dialog, button).run()
                }
            }
        }
    }

}
