package actions

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.ui.registerNickname
import com.cysara.changliao.RegisterNicknameActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/** The nickname screen's continue button: a nickname is required, then it is saved. */
class NicknameSubmitHandler(
    val kind: Int,
    private val nicknameInput: TextInputEditText,
    private val activity: RegisterNicknameActivity,
    private val progressBar: ProgressBar,
    private val button: MaterialButton,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val nickname = nicknameInput.text?.toString()?.trim().orEmpty()
        if (nickname.isEmpty()) {
            Toast.makeText(activity, "请输入昵称", Toast.LENGTH_SHORT).show()
            return
        }
        progressBar.visibility = View.VISIBLE
        // Disabled until the save ends, so a second tap cannot send it again.
        button.isEnabled = false
        activity.lifecycleScope.launch { activity.registerNickname(nickname, progressBar, button) }
    }
}
