package app.ui

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import app.model.FriendSummary
import com.cysara.changliao.R
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The "invite members" dialog of a group's profile: the user's friends, filtered by the search
 * text, with those already in the room shown but not selectable. Confirm (DialogButtonListener 1)
 * runs InviteSubmitter, which invites the selected usernames (POST api/rooms/{roomId}/invite) and
 * hands the new room profile to [onInvited]. The fields the Java listeners touch are plain fields.
 */
class ChooserDialog(
    @JvmField val activity: AppCompatActivity,
    @JvmField val repository: ChatRepository,
    @JvmField val roomId: String,
    @JvmField val onInvited: (Any?) -> Any?,
) {
    @JvmField val contentView: View = LayoutInflater.from(activity).inflate(R.layout.dialog_invite_members, null)
    @JvmField val dialog: AlertDialog = AlertDialog.Builder(activity).setView(contentView).create()
    val searchInput: EditText = contentView.findViewById(R.id.startConversationSearch)
    @JvmField val inputField: EditText = searchInput
    val statusText: TextView = contentView.findViewById(R.id.startConversationStatus)
    val confirmButton: Button = contentView.findViewById(R.id.inviteConfirmButton)
    val cancelButton: Button = contentView.findViewById(R.id.inviteCancelButton)
    val memberAdapter = ItemAdapter(this)

    /** All friends, sorted: those not yet in the room first, then by label. */
    var friends: List<FriendSummary> = emptyList()
    /** Lowercase usernames of the room's present members. */
    val existingNames = LinkedHashSet<String>()
    val names: Set<String> get() = existingNames
    @JvmField val selectedUsernames = LinkedHashSet<String>()
    val selectedNames: Set<String> get() = selectedUsernames
    @JvmField var loaded = false
    @JvmField var submitting = false
    val locked: Boolean get() = submitting
    /** The running load; cancelled when the dialog goes away. */
    var job: Job? = null
    @JvmField var submitJob: Job? = null

    /** Loads the room's members and the friends list, then shows them. */
    fun loadMembers() {
        job?.cancel()
        loaded = false
        statusText.visibility = View.VISIBLE
        statusText.text = "正在加载好友…"
        updateViews()
        job = activity.lifecycleScope.launch {
            val profile = repository.getRoomProfile(roomId, false)
            val result = repository.fetchFriends()
            val error = profile.exceptionOrNull() ?: result.exceptionOrNull()
            if (error != null) {
                statusText.text = error.message ?: "加载失败，请点击刷新重试"
                return@launch
            }
            existingNames.clear()
            profile.getOrThrow().members.forEach { existingNames += it.username.lowercase(Locale.ROOT) }
            friends = result.getOrThrow().filter { !it.accountCancelled }.sortedWith(
                compareBy<FriendSummary> { it.username.lowercase(Locale.ROOT) in existingNames }
                    .thenBy { labelOf(this@ChooserDialog, it).lowercase(Locale.ROOT) },
            )
            // A selection of someone who has since joined is dropped.
            selectedUsernames.removeAll { it.lowercase(Locale.ROOT) in existingNames }
            loaded = true
            updateViews()
        }
    }

    fun reload() = loadMembers()

    /** Applies the search text. */
    fun applySearch() = updateViews()

    /** Shows the friends matching the search text and the state of the confirm button. */
    fun updateViews() {
        val query = searchInput.text?.toString().orEmpty().trim().lowercase(Locale.ROOT)
        val visible = friends.filter {
            query.isEmpty() || labelOf(this, it).lowercase(Locale.ROOT).contains(query) ||
                it.username.lowercase(Locale.ROOT).contains(query)
        }
        memberAdapter.data = visible
        memberAdapter.notifyDataSetChanged()
        if (loaded) {
            statusText.visibility = if (visible.isEmpty()) View.VISIBLE else View.GONE
            statusText.text = if (friends.isEmpty()) "还没有可邀请的好友" else "没有匹配的好友"
        }
        confirmButton.isEnabled = loaded && !submitting && selectedUsernames.isNotEmpty()
        confirmButton.text = when {
            submitting -> "邀请中…"
            selectedUsernames.isEmpty() -> "邀请"
            else -> "邀请（${selectedUsernames.size}）"
        }
    }

    companion object {
        /** A friend's label: the remark, else the display name, else the username. */
        @JvmStatic
        fun labelOf(dialog: ChooserDialog, friend: FriendSummary): String =
            friend.remark?.takeIf { it.isNotBlank() } ?: friend.displayName?.takeIf { it.isNotBlank() } ?: friend.username

        @JvmStatic
        fun displayNameOf(dialog: ChooserDialog, friend: FriendSummary): String = labelOf(dialog, friend)
    }
}
