package app.ui

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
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
                (chooser.dialog as AlertDialog).dismiss()
                chooser.onInvited(profile)
            }
            .onFailure { error ->
                chooser.submitting = false
                (chooser.inputField as EditText).isEnabled = true
                (chooser.dialog as AlertDialog).setCancelable(true)
                ((chooser.contentView as View).findViewById<Button>(2131362244)).isEnabled = true
                chooser.updateViews()
                Toast.makeText((chooser.dialog as AlertDialog).context, error.message ?: "邀请失败，请重试", Toast.LENGTH_SHORT).show()
            }
    }
}
