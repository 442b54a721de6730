/*
 * Saves the nickname while keeping the current avatar; on success it clears the pending-nickname
 * flag, sets up crypto and restarts at the main screen, otherwise it shows the error.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.cysara.changliao.MainActivity
import com.cysara.changliao.RegisterNicknameActivity

internal suspend fun RegisterNicknameActivity.registerNickname(
    nickname: String,
    progressBar: ProgressBar,
    button: MaterialButton,
) {
    // If fetching the profile fails, the update still runs, with no avatar carried over.
    val currentUser = repository.fetchProfile().getOrNull()
    val avatarUrl = currentUser?.avatarUrl.orEmpty()
    val result = repository.updateProfile(nickname, avatarUrl)
    progressBar.visibility = View.GONE
    button.isEnabled = true
    result.onSuccess {
        repository.context.getSharedPreferences("auth_flow", Context.MODE_PRIVATE).edit().remove("needs_nickname").apply()
        Toast.makeText(this@registerNickname, "注册成功", Toast.LENGTH_SHORT).show()
        repository.initCrypto()
        startActivity(Intent(this@registerNickname, MainActivity::class.java))
        // finishAffinity closes every activity in this task, so pressing back does not return to
        // registration.
        finishAffinity()
    }.onFailure { error ->
        Toast.makeText(this@registerNickname, error.message ?: "昵称设置失败", Toast.LENGTH_SHORT).show()
    }
}
