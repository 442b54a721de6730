/*
 * Shows the signed-in user's account screen. It binds the header text views, gives each settings
 * row its own click listener and copies the ID, user code or invite code to the clipboard on tap.
 * Profile reloads run as coroutines on the view's lifecycle scope. They start from onViewCreated,
 * from every onResume once repository exists, from launched screens returning, and from
 * refreshData or updateBadge while a view exists. updateAccountInfo fills the cached codes and
 * their text views. onResume registers refreshListener with EventDispatcher and onPause removes
 * it, and the first resume also starts a one-time check-in popup check.
 */
package app.chat.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.cysara.changliao.R
import app.chat2.ChatRepository
import app.notify.EventDispatcher
import app.ui.RoomEventHandler
import com.cysara.changliao.LoginActivity
import kotlinx.coroutines.launch

import java.io.File

class AccountFragment : Fragment() {
    lateinit var repository: ChatRepository
    /**
     * Holds the check-in popup once CheckinPopupLoader shows it, so onDestroyView can dismiss it
     * and clear the reference.
     */
    var dialog: Dialog? = null
    /**
     * userId, inviteCode and userCode hold the raw values from updateAccountInfo. They can be
     * blank even while the text views show "-", and each copy method then does nothing.
     */
    var userId = ""
    lateinit var userIdText: TextView
    lateinit var inviteCodeText: TextView
    lateinit var userCodeText: TextView
    var inviteCode = ""
    var userCode = ""
    lateinit var avatarImage: ImageView
    /**
     * Set in the first onResume, so the check-in status is fetched at most once per fragment
     * instance.
     */
    var checkinChecked = false

    private val accountEvents = RoomEventHandler(8, this)
    /**
     * Held in a val so onResume and onPause hand the same lambda instance to addListener and
     * removeListener. Each event's name and data are forwarded to accountEvents.
     */
    val refreshListener: (String, String) -> Unit = { name, data -> accountEvents(name, data) }

    companion object {
        /**
         * Writes to lateinit text views, so it must run after onViewCreated or Kotlin throws
         * UninitializedPropertyAccessException. Blank values show as "-" while the fields keep the
         * raw value: userCode "" displays "用户编码：-" and copyUserCode then returns early.
         */
        @JvmStatic
        fun updateAccountInfo(
            fragment: AccountFragment,
            account: String,
            userId: String,
            userCode: String,
            inviteCode: String,
        ) {
            fragment.matrixIdText.text = "账号: ${account.ifBlank { "-" }}"
            fragment.userId = userId
            fragment.userIdText.text = "ID：${userId.ifBlank { "-" }}"
            fragment.inviteCode = inviteCode
            fragment.userCode = userCode
            fragment.userCodeText.text = "用户编码：${userCode.ifBlank { "-" }}"
            fragment.inviteCodeText.text = "邀请码：${inviteCode.ifBlank { "-" }}"
        }

        /**
         * Sums file lengths recursively, and a missing path counts as 0. For example, a directory
         * holding files of 100 and 50 bytes plus a subdirectory with a 10-byte file gives 160.
         */
        @JvmStatic
        fun folderSize(file: File): Long {
            if (!file.exists()) return 0L
            return if (file.isFile) {
                file.length()
            } else {
                // listFiles() returns null when the directory cannot be listed, and that directory
                // then counts as 0.
                file.listFiles()?.sumOf { folderSize(it) } ?: 0L
            }
        }
    }

    lateinit var matrixIdText: TextView
    lateinit var titleText: TextView

    /** Opens a screen that can change the profile (account center); the profile reloads on return. */
    val activityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // repository is set only in onViewCreated, and viewLifecycleOwner throws when there is
            // no view. A result that arrives outside that window is therefore ignored.
            if (::repository.isInitialized && view != null) loadProfile()
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // repository is first set here. onResume() checks isInitialized because it can run when this has
        // not.
        this.repository = ChatRepository(requireContext())
        // The views are bound before the click listeners and loadProfile, because the copy
        // handlers and updateAccountInfo read these fields.
        titleText = view.findViewById(R.id.tvAccountTitle)
        matrixIdText = view.findViewById(R.id.tvMatrixId)
        userIdText = view.findViewById(R.id.tvUserId)
        inviteCodeText = view.findViewById(R.id.tvInviteCode)
        userCodeText = view.findViewById(R.id.tvUserCode)
        avatarImage = view.findViewById<ImageView>(R.id.imgAvatar)

        view.findViewById<View>(R.id.rowAvatar).setOnClickListener(AccountClickListener(this, 9))
        userIdText.setOnClickListener { copyUserId() }
        view.findViewById<View>(R.id.rowDisplayName).setOnClickListener(AccountClickListener(this, 3))
        inviteCodeText.setOnClickListener { copyInviteCode() }
        view.findViewById<View>(R.id.rowUserCode).setOnClickListener(AccountClickListener(this, 5))
        userCodeText.setOnClickListener { copyUserCode() }
        val insetView = view.findViewById<View>(R.id.accountHeader)
        // Captured once so repeated inset passes do not stack. With 16 px of padding and a 24 px
        // status bar the padding becomes 40, and a second pass still gives 40, not 64.
        val paddingTop = insetView.paddingTop
        // The header keeps its own top padding plus the status bar's height.
        ViewCompat.setOnApplyWindowInsetsListener(insetView) { v, insets ->
            v.setPadding(v.paddingLeft, paddingTop + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, v.paddingRight, v.paddingBottom)
            // The insets are returned unconsumed, so the header's children still receive them.
            insets
        }

        view.findViewById<TextView>(R.id.tvVersion).text = getString(R.string.app_name) + "Android Client v1.5-invite"
        view.findViewById<View>(R.id.rowChangePassword).setOnClickListener(AccountClickListener(this, 7))
        view.findViewById<View>(R.id.rowPrivacyPolicy).setOnClickListener(AccountClickListener(this, 8))
        view.findViewById<View>(R.id.rowRecycleBin).setOnClickListener(AccountClickListener(this, 10))
        view.findViewById<View>(R.id.rowDailyCheckin).setOnClickListener(AccountClickListener(this, 11))
        view.findViewById<View>(R.id.rowWallet).setOnClickListener(AccountClickListener(this, 12))
        view.findViewById<View>(R.id.rowCommunity).setOnClickListener(AccountClickListener(this, 13))
        view.findViewById<View>(R.id.rowDownloadGuide).setOnClickListener(AccountClickListener(this, 14))
        view.findViewById<View>(R.id.rowAboutUs).setOnClickListener(AccountClickListener(this, 15))
        view.findViewById<View>(R.id.rowSwitchAccount).setOnClickListener(AccountClickListener(this, 16))
        view.findViewById<View>(R.id.rowLogout).setOnClickListener(AccountClickListener(this, 0))
        view.findViewById<View>(R.id.rowUploadLog).setOnClickListener(AccountClickListener(this, 1))
        // Runs last, after every view and listener is in place.
        loadProfile()
    }

    override fun onResume() {
        super.onResume()
        // Paired with removeListener in onPause(). Keep the two balanced so refreshListener is neither
        // registered twice nor left behind.
        EventDispatcher.addListener(refreshListener)
        if (::repository.isInitialized) {
            loadProfile()
        }
        // 检查是否需要显示每日签到弹窗（每个实例只检查一次）
        if (!checkinChecked) {
            // The flag is set before the launch and never reset. A later onResume() call on the same
            // instance therefore never starts a second check.
            checkinChecked = true
            // Launched on the view lifecycle scope, so it is cancelled with the view.
            // CheckinPopupLoader shows the popup only if the fragment is still resumed, check-in
            // is enabled and the user has not checked in today.
            viewLifecycleOwner.lifecycleScope.launch(block = CheckinPopupLoader(this))
        }
    }

    override fun onDestroyView() {
        // Dismisses the check-in popup so it does not outlive the view it was built from.
        dialog?.dismiss()
        dialog = null
        super.onDestroyView()
    }

    override fun onPause() {
        EventDispatcher.removeListener(refreshListener)
        super.onPause()
    }

    fun copyUserId() {
        // A blank value or a literal "-" (the display placeholder) copies nothing and shows no
        // toast.
        val uid = userId.takeIf { it.isNotBlank() && it != "-" } ?: return
        val clipboard = requireContext().getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("用户ID", uid))
        Toast.makeText(requireContext(), "ID 已复制", Toast.LENGTH_SHORT).show()
    }

    fun copyUserCode() {
        val uc = userCode.takeIf { it.isNotBlank() && it != "-" } ?: return
        val clipboard = requireContext().getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("用户编码", uc))
        Toast.makeText(requireContext(), "用户编码已复制", Toast.LENGTH_SHORT).show()
    }

    fun copyInviteCode() {
        val code = inviteCode.takeIf { it.isNotBlank() && it != "-" } ?: return
        val clipboard = requireContext().getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("邀请码", code))
        Toast.makeText(requireContext(), "邀请码已复制", Toast.LENGTH_SHORT).show()
    }

    fun loadProfile() {
        // viewLifecycleOwner throws IllegalStateException when there is no view, so callers other
        // than onViewCreated and onResume check view != null first.
        val owner = viewLifecycleOwner
        // Called from onViewCreated() and from every onResume() once repository exists, so the
        // profile reloads on each pass.
        owner.lifecycleScope.launch { LoadProfileAction(this@AccountFragment).run() }
    }

    fun refreshData() {
        if (::repository.isInitialized && view != null) loadProfile()
    }

    /** A friend request or acceptance arrived: refresh the card. */
    fun updateBadge() {
        if (::repository.isInitialized && view != null) loadProfile()
    }

    /** Ends the session on this phone and returns to the login screen. */
    suspend fun logout() {
        // The session is cleared before the activity check, so a detached fragment still logs out
        // but does not navigate.
        repository.clearSession()
        val ctx = activity ?: return
        // NEW_TASK with CLEAR_TASK clears the existing task before the login screen starts, so
        // back cannot return to this screen.
        ctx.startActivity(
            Intent(ctx, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        ctx.finish()
    }

    /** Shows the cache size and offers to clear it. */
    fun showClearCache() {
        // Uses viewLifecycleOwner, so it may only be called while the view exists.
        viewLifecycleOwner.lifecycleScope.launch { CacheSizeDialog(this@AccountFragment).run() }
    }
}
