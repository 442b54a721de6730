/*
 * Submits the registration form from the register activity in a lifecycle-scoped coroutine, always
 * sending "INVITE_REQUIRED" as the last argument. On success it hides the progress bar and
 * replaces the whole task with the nickname screen, passing the username along. On failure it
 * hides the progress bar and shows the error message, or a default text when the message is null.
 */
package app.ui

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.RegisterActivity
import com.cysara.changliao.RegisterNicknameActivity
import kotlinx.coroutines.launch

fun RegisterActivity.submitRegister(username: String, password: String, inviteCode: String, progressBar: ProgressBar) {
    lifecycleScope.launch {
        repository.register(username, password, inviteCode, "INVITE_REQUIRED").onSuccess {
            progressBar.visibility = View.GONE
            val intent = Intent(this@submitRegister, RegisterNicknameActivity::class.java).apply {
               // NEW_TASK together with CLEAR_TASK clears the existing task, so Back cannot return
               // to the registration form.
               flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("username", username)
            }
            startActivity(intent)
            // Also finishes every activity in this affinity that is below this one.
            finishAffinity()
        }.onFailure { error ->
            progressBar.visibility = View.GONE
            Toast.makeText(this@submitRegister, error.message ?: "注册失败", Toast.LENGTH_SHORT).show()
        }
    }
}
