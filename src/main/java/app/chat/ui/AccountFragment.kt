package app.chat.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import app.chat.R
import app.chat2.ChatRepository
import app.notify.IncomingMessageHandlerFactory
import app.result.ResultHandler
import app.ui.EventHandlerAction

import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Account screen. It binds the profile rows and copies IDs to the clipboard. It reloads the
 * profile while refreshListener is registered, and it shows the check-in popup at most once per
 * instance.
 */
class AccountFragment : X0.x_2() {
    lateinit var repository: ChatRepository
    var dialog: Dialog? = null
    var userId = ""
    lateinit var userIdText: TextView
    lateinit var inviteCodeText: TextView
    lateinit var userCodeText: TextView
    var inviteCode = ""
    var userCode = ""
    lateinit var avatarImage: ImageView
    var registered = false

    val refreshListener = EventHandlerAction(8, this)

    companion object {
        @JvmStatic
        fun updateAccountInfo(
            p: AccountFragment,
            account: String,
            userId: String,
            userCode: String,
            inviteCode: String,
        ) {
            // Blank values are displayed as "-", but the fields keep the raw values. That is why
            // the copy methods reject both blank text and a literal "-".
            p.matrixIdText.text = "账号: ${account.ifBlank { "-" }}"
            p.userId = userId
            p.userIdText.text = "ID：${userId.ifBlank { "-" }}"
            p.inviteCode = inviteCode
            p.userCode = userCode
            p.userCodeText.text = "用户编码：${userCode.ifBlank { "-" }}"
            p.inviteCodeText.text = "邀请码：${inviteCode.ifBlank { "-" }}"
        }

        @JvmStatic
        fun folderSize(file: File): Long {
            // Recursive total in bytes. A missing path counts 0, and so does a directory whose
            // listFiles() returns null.
            if (!file.exists()) return 0L
            return if (file.isFile) {
                file.length()
            } else {
                file.listFiles()?.sumOf { folderSize(it) } ?: 0L
            }
        }
    }

    lateinit var matrixIdText: TextView
    lateinit var titleText: TextView

    val activityLauncher: X0.r_2

    // Inline form of registerForActivityResult(): registers now, or once the fragment attaches
    init {
        val contract = X0.L_2(5)
        val registryProvider = androidx.media3.exoplayer.Y_2(12, this)
        val callback = ResultHandler(7, this)
        // Registration is only allowed while c is at most 1; after that this throws.
        if (c > 1) {
            throw IllegalStateException(
                "Fragment " + this +
                    " is attempting to registerForActivityResult after being created. Fragments must call registerForActivityResult() before they are created (i.e. initialization, onAttach(), or onCreate()).",
            )
        }
        // The same reference goes to both the request and activityLauncher, which links the two.
        val reference = AtomicReference<Any?>()
        val request = X0.u_2(this, callback, reference, contract, registryProvider)
        if (c >= 0) {
            request.a()
        } else {
            X0_3.add(request)
        }
        activityLauncher = X0.r_2(reference)
    }

    override fun x(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): View = inflater.inflate(R.layout.fragment_account, container, false)

    override fun G(view: View) {
        // repository is first set here. C() checks isInitialized because it can run when this has
        // not.
        this.repository = ChatRepository(K())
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
        val insetView = view.findViewById<View>(2131362318)
        val paddingTop = insetView.paddingTop
        J0.L_2.c(insetView, androidx.media3.exoplayer.x_2(paddingTop, 3))
        J0.L_2.c(view, androidx.media3.exoplayer.r_2(22))

        view.findViewById<TextView>(R.id.tvVersion).text = m(2131886111) + "Android Client v1.5-invite"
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
        view.findViewById<View>(2131362286).setOnClickListener(AccountClickListener(this, 1))
        loadProfile()
    }

    override fun C() {
        I0 = true
        // Paired with removeListener in B(). Keep the two balanced so refreshListener is neither
        // registered twice nor left behind.
        IncomingMessageHandlerFactory.addListener(refreshListener)
        if (::repository.isInitialized) {
            loadProfile()
        }
        // 检查是否需要显示每日签到弹窗（每个实例只检查一次）
        if (!registered) {
            // The flag is set before the launch and never reset. A later C() call on the same
            // instance therefore never starts a second check.
            registered = true
            val owner = n()
            s4.C_2.f(androidx.lifecycle.W_2.e(owner), null, CheckinPopupLoader(this), 3)
        }
    }

    override fun y() {
        // Dismisses the check-in popup so it does not outlive the view. The reference is cleared
        // so a stale dialog is not dismissed again.
        dialog?.dismiss()
        dialog = null
        I0 = true
    }

    override fun B() {
        IncomingMessageHandlerFactory.removeListener(refreshListener)
        I0 = true
    }

    fun copyUserId() {
        // Returns without a toast when there is nothing to copy.
        val uid = userId.takeIf { it.isNotBlank() && it != "-" } ?: return
        val clipboard = K().getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("用户ID", uid))
        Toast.makeText(K(), "ID 已复制", Toast.LENGTH_SHORT).show()
    }

    fun copyUserCode() {
        val uc = userCode.takeIf { it.isNotBlank() && it != "-" } ?: return
        val clipboard = K().getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("用户编码", uc))
        Toast.makeText(K(), "用户编码已复制", Toast.LENGTH_SHORT).show()
    }

    fun copyInviteCode() {
        val code = inviteCode.takeIf { it.isNotBlank() && it != "-" } ?: return
        val clipboard = K().getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("邀请码", code))
        Toast.makeText(K(), "邀请码已复制", Toast.LENGTH_SHORT).show()
    }

    fun loadProfile() {
        val owner = n()
        // Called from G() and from every C() once repository exists, so the profile reloads on
        // each pass.
        s4.C_2.f(androidx.lifecycle.W_2.e(owner), null, LoadProfileAction(this), 3)
    }
}
