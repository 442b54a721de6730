package app.ui

import android.widget.Button
import android.widget.Toast
import com.cysara.changliao.R
import kotlinx.coroutines.CoroutineScope

/**
 * Invites the chooser's selected usernames to its room. Success closes the dialog and hands the
 * updated room profile to the chooser's callback; failure unlocks the dialog for another try.
 */
class InviteSubmitter(private val chooser: ChooserDialog) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val usernames = chooser.selectedUsernames.toList()
        chooser.repository.inviteMembers(chooser.roomId, usernames)
            .onSuccess { profile ->
                chooser.submitting = false
                chooser.dialog.dismiss()
                chooser.onInvited(profile)
            }
            .onFailure { error ->
                chooser.submitting = false
                chooser.inputField.isEnabled = true
                chooser.dialog.setCancelable(true)
                chooser.contentView.findViewById<Button>(R.id.inviteConfirmButton).isEnabled = true
                chooser.updateViews()
                Toast.makeText(chooser.dialog.context, error.message ?: "邀请失败，请重试", Toast.LENGTH_SHORT).show()
            }
    }
}
