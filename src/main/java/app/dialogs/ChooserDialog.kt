package app.dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.chat.DispatchingFunction
import app.chat2.ChatRepository
import app.model.FriendSummary
import app.model.RoomProfile
import app.ui.SelectionClickListener
import com.cysara.changliao.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Invite friends into a room: a searchable list of my friends, members already in the room are
 * shown checked and locked. Confirm invites the selected usernames; [onInvited] receives the
 * room's new profile.
 */
class ChooserDialog(
    @JvmField val activity: AppCompatActivity,
    @JvmField val repository: ChatRepository,
    @JvmField val roomId: String,
    @JvmField val onInvited: DispatchingFunction,
) {
    @JvmField val contentView: View = LayoutInflater.from(activity).inflate(R.layout.dialog_invite_members, null, false)
    @JvmField val searchInput: EditText = contentView.findViewById(R.id.startConversationSearch)
    @JvmField val inputField: EditText = searchInput
    @JvmField val confirmButton: Button = contentView.findViewById(R.id.inviteButton)
    @JvmField val cancelButton: Button = contentView.findViewById(R.id.startConversationCancel)
    private val statusText: TextView = contentView.findViewById(R.id.startConversationStatus)
    @JvmField val dialog: AlertDialog = AlertDialog.Builder(activity).setTitle("邀请成员").setView(contentView).create()

    @JvmField var loaded = false
    @JvmField var submitting = false
    @JvmField val selectedUsernames = LinkedHashSet<String>()
    @JvmField var submitJob: Job? = null
    @JvmField var job: Job? = null
    /** Lower-case usernames of the room's current members. */
    @JvmField var names: Set<String> = emptySet()
    private var friends: List<FriendSummary> = emptyList()
    private var shown: List<FriendSummary> = emptyList()

    @JvmField val memberAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = shown.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(CheckBox(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                minHeight = (48 * parent.resources.displayMetrics.density).toInt()
            }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val friend = shown[position]
            val member = isMember(friend)
            val box = holder.itemView as CheckBox
            box.text = labelOf(this@ChooserDialog, friend) + if (member) "（已在群中）" else ""
            box.isChecked = member || friend.username in selectedUsernames
            box.isEnabled = !member && !submitting
            box.setOnClickListener(SelectionClickListener(this@ChooserDialog, member, friend))
        }
    }

    fun isMember(friend: FriendSummary): Boolean = friend.username.lowercase(Locale.ROOT) in names

    /** Loads my friends and the room's members, then shows the list. */
    fun loadMembers() {
        job?.cancel()
        loaded = false
        updateViews()
        job = activity.lifecycleScope.launch {
            val friendResult = repository.fetchFriends()
            val profile = repository.getRoomProfile(roomId, false).getOrNull()
            friendResult.onSuccess { list ->
                friends = list.filter { !it.accountCancelled }
                names = profile?.members?.mapNotNull { it.username?.lowercase(Locale.ROOT) }?.toSet().orEmpty()
                loaded = true
                searchChats()
            }.onFailure {
                statusText.text = it.message ?: "加载失败，点击刷新重试"
            }
            updateViews()
        }
    }

    fun reload() = loadMembers()

    /** Filters the list by the search text (name, remark or username). */
    fun searchChats() {
        val query = searchInput.text?.toString()?.trim()?.lowercase(Locale.ROOT).orEmpty()
        shown = if (query.isEmpty()) friends else friends.filter { labelOf(this, it).lowercase(Locale.ROOT).contains(query) || it.username.lowercase(Locale.ROOT).contains(query) }
        memberAdapter.notifyDataSetChanged()
        updateViews()
    }

    fun updateViews() {
        statusText.visibility = if (!loaded || shown.isEmpty()) View.VISIBLE else View.GONE
        if (!loaded) statusText.text = "正在加载好友…" else if (shown.isEmpty()) statusText.text = "没有可邀请的好友"
        confirmButton.text = if (selectedUsernames.isEmpty()) "邀请" else "邀请 (${selectedUsernames.size})"
        confirmButton.isEnabled = loaded && !submitting && selectedUsernames.isNotEmpty()
        memberAdapter.notifyDataSetChanged()
    }

    /** Sends the invitation; on success the dialog closes and [onInvited] gets the new profile. */
    suspend fun submit() {
        val result = repository.inviteMembers(roomId, selectedUsernames.toList())
        submitting = false
        inputField.isEnabled = true
        dialog.setCancelable(true)
        result.onSuccess { profile: RoomProfile ->
            dialog.dismiss()
            onInvited.invoke(profile)
        }.onFailure {
            confirmButton.isEnabled = true
            Toast.makeText(activity, it.message ?: "邀请失败", Toast.LENGTH_SHORT).show()
        }
        updateViews()
    }

    companion object {
        /** The name a friend is listed under: remark, then display name, then username. */
        @JvmStatic
        fun labelOf(dialog: ChooserDialog, friend: FriendSummary): String =
            friend.remark?.takeIf { it.isNotBlank() } ?: friend.displayName?.takeIf { it.isNotBlank() } ?: friend.username
    }
}
