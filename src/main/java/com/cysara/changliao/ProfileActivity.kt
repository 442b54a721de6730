package com.cysara.changliao

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import app.ui.ChooserDialog
import app.model.RoomProfile
import app.ui.LoadProfileLambda
import app.ui.ProfileCheckListener
import app.ui.ProfileMenuClickListener
import app.ui.ProfileNotificationLoader
import app.ui.toggleNotification
import insets.ToolbarInsets
import kotlinx.coroutines.launch

/**
 * Chat details: the title and status of a direct chat or group, the notification switch, the
 * shared-media rows, and the group rows (invite, manage) for owners and admins.
 * Extras: room_id, title; from user search only code (a user code, no room).
 */
class ProfileActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var roomId: String
    var groupInfo: RoomProfile? = null
    var profile: RoomProfile?
        get() = groupInfo
        set(value) { groupInfo = value }
    /** The peer's user id in a direct chat, once the profile has loaded. */
    var peerUserId: Long? = null
    var addMemberDialog: ChooserDialog? = null

    lateinit var profileName: TextView
    lateinit var profileStatus: TextView
    lateinit var inviteRow: View
    lateinit var adminRow: View
    lateinit var notificationSwitch: CompoundButton
    lateinit var notificationState: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        repository = ChatRepository(this)
        roomId = intent.getStringExtra("room_id").orEmpty()
        profileName = findViewById(R.id.profileName)
        profileStatus = findViewById(R.id.profileStatus)
        inviteRow = findViewById(R.id.inviteRow)
        adminRow = findViewById(R.id.adminRow)
        notificationSwitch = findViewById(R.id.notificationSwitch)
        notificationState = findViewById(R.id.notificationState)
        ToolbarInsets.applyInsets(this, findViewById<View>(R.id.profileHeader), findViewById(R.id.profileScroll))

        setProfileName(intent.getStringExtra("title")?.takeIf { it.isNotBlank() } ?: "聊天资料")
        findViewById<View>(R.id.profileBack).setOnClickListener(ProfileMenuClickListener(this, 0))
        findViewById<View>(R.id.profileMore).setOnClickListener(ProfileMenuClickListener(this, 1))
        findViewById<View>(R.id.chatRow).setOnClickListener(ProfileMenuClickListener(this, 2))
        inviteRow.setOnClickListener(ProfileMenuClickListener(this, 3))
        adminRow.setOnClickListener(ProfileMenuClickListener(this, 4))
        findViewById<View>(R.id.imagesRow).setOnClickListener(ProfileMenuClickListener(this, 5))
        findViewById<View>(R.id.videosRow).setOnClickListener(ProfileMenuClickListener(this, 6))
        findViewById<View>(R.id.filesRow).setOnClickListener(ProfileMenuClickListener(this, 7))
        findViewById<View>(R.id.audioRow).setOnClickListener(ProfileMenuClickListener(this, 8))
        inviteRow.visibility = View.GONE
        adminRow.visibility = View.GONE

        if (roomId.isBlank()) {
            // Opened from user search with only a user code: show who it is, no room rows.
            showUserByCode(intent.getStringExtra("code").orEmpty())
            return
        }
        notificationSwitch.setOnCheckedChangeListener(ProfileCheckListener(this, 0))
        lifecycleScope.launch { ProfileNotificationLoader(this@ProfileActivity).load() }
        refreshData()
    }

    fun setProfileName(name: String) {
        profileName.text = name
    }

    /** Reloads the room profile (title, status, rows, media counts, avatar). */
    fun refreshData() {
        if (roomId.isBlank()) return
        lifecycleScope.launch { LoadProfileLambda(this@ProfileActivity).run() }
    }

    /** Called on a user toggle: updates the label at once and saves the preference. */
    fun setNotificationMuted(muted: Boolean) {
        notificationState.text = getString(if (muted) R.string.online_privacy_required else R.string.online_privacy_not_required)
        lifecycleScope.launch { toggleNotification(this@ProfileActivity, muted) }
    }

    fun openMediaList(type: String, title: String) {
        startActivity(
            Intent(this, RoomMediaActivity::class.java)
                .putExtra("room_id", roomId)
                .putExtra("media_type", type)
                .putExtra("title", title)
                .putExtra("room_title", profileName.text.toString())
        )
    }

    private fun showUserByCode(code: String) {
        for (id in intArrayOf(R.id.chatRow, R.id.notificationRow, R.id.mediaSection, R.id.changeNicknameRow, R.id.disbandRow)) {
            findViewById<View>(id).visibility = View.GONE
        }
        if (code.isBlank()) {
            finish()
            return
        }
        profileStatus.text = "用户编码：$code"
        lifecycleScope.launch {
            repository.lookupUserByCode(code).onSuccess { user ->
                setProfileName(user.displayName?.takeIf { it.isNotBlank() } ?: user.username)
            }.onFailure { Toast.makeText(this@ProfileActivity, it.message ?: "未找到该用户编码", Toast.LENGTH_SHORT).show() }
        }
    }

    companion object {
        /** "N 位成员" for a group; memberCount when the server gives it, else the listed members. */
        fun formatMemberInfo(profile: RoomProfile): String {
            val count = if (profile.memberCount > 0) profile.memberCount else profile.members.size
            return "$count 位成员"
        }

        @JvmStatic
        fun statusText(profile: RoomProfile): String = when {
            profile.direct && profile.members.any { it.accountCancelled } -> "账号已销号"
            profile.direct -> "近期在线"
            else -> formatMemberInfo(profile)
        }

        /** The switch's listener; programmatic changes detach it first (toggleNotification). */
        @JvmStatic
        fun updateNotificationState(activity: ProfileActivity, checked: Boolean) {
            activity.setNotificationMuted(checked)
        }
    }
}
