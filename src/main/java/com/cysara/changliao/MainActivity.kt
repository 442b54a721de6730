/*
 * Hosts the signed-in home screen. onCreate sends users without an active session to
 * SplashActivity; otherwise it wires the toolbar, bottom navigation and notification permission,
 * then launches the home-data, conversation and update-check coroutines. onResume repeats the data
 * refresh. onStart and onStop add and remove the realtime listener, so events reach
 * handleCallState only while the activity is started. refreshConversations uses isLoading and
 * pendingRefresh to run one conversation load at a time. showUpdateDialog builds the update dialog
 * in code, and updateDownloadState repaints its status card from the download query.
 */
package com.cysara.changliao

import app.chat.ui.AccountFragment
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.api.AppVersionResponse
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import app.chat2.ChatRepository
import download.UpdateDownloads
import insets.ToolbarInsets
import insets.ToolbarStatusBarInsets
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.notify.EventDispatcher
import app.notify.NotificationChannels
import app.api.ApiClient
import app.ui.checkAppUpdate
import app.ui.BottomMenuLoader
import app.ui.DelayedMainRefresh
import app.ui.DialogClickListener
import app.ui.DialogShowListener
import app.ui.RoomEventHandler
import app.ui.MainMenuHandler
import app.ui.SessionSyncJob
import app.ui.ReleaseOnDismiss
import app.ui.RequestBadgeUpdater
import app.ui.UnreadBadgeUpdater
import app.ui.UpdateReminderListener

class MainActivity : AppCompatActivity() {
    /**
     * Assigned at the start of onCreate, before the session check, so onStart can read it even
     * when onCreate finishes the activity early.
     */
    lateinit var repository: ChatRepository
    /**
     * Stays null when onCreate hands off to SplashActivity, and onResume returns early on that
     * null.
     */
    var bottomNavigation: BottomNavigationView? = null
    private var tabIndex: Int = 0
    /**
     * Held so restartSync can cancel the previous job before it launches a new one.
     */
    private var syncJob: Job? = null
    /**
     * Set to true when refreshConversations launches a load; while it is true, later calls only
     * mark pendingRefresh.
     */
    var isLoading: Boolean = false
    /**
     * Records a refresh requested while a load is running; refreshConversations sets it but never
     * clears it or isLoading.
     */
    var pendingRefresh: Boolean = false
    private var isResumed: Boolean = false

    /** Starts the QR scanner from the "+" menu; MainMenuHandler receives its answer. */
    val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainMenuHandler(this))
    /**
     * The result callback is empty, so a grant or a denial is not acted on here.
     */
    private val notificationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * The same instance is added in onStart and removed in onStop, so the removal matches the
     * registration.
     */
    private val stateListener = RoomEventHandler(3, this)
    /** Set while a meeting is being created from the "+" menu, so only one request runs. */
    var creatingMeeting: Boolean = false

    /**
     * Maps the download query for info onto the dialog widgets. A query that throws counts as no
     * download: status is null and the idle branch runs. While a download is pending, running or
     * paused, the skip box is hidden and the action button is disabled. errorMessage is a shared
     * reference that is also handed to DialogShowListener, so the idle branch offers a retry when
     * an error is stored there.
     */
    fun updateDownloadState(
        ignoreBox: CheckBox,
        actionButton: Button,
        progressBar: ProgressBar,
        statusView: TextView,
        detailView: TextView,
        errorMessage: Ref.ObjectRef<String?>,
        info: AppVersionResponse
    ) {
        val progress = runCatching { UpdateDownloads.queryStatus(this, info) }.getOrNull()
        val status = progress?.status
        // 1, 2 and 4 mean the download is still under way
        val downloading = listOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED).contains(status)
        ignoreBox.visibility = if (downloading) View.GONE else View.VISIBLE
        actionButton.isEnabled = !downloading
        when {
            status == DownloadManager.STATUS_SUCCESSFUL -> {
                progressBar.isIndeterminate = false
                progressBar.progress = 100
                statusView.text = "✓ 下载完成"
                detailView.text = "安装包已就绪，点击下方按钮更新应用"
                actionButton.text = "立即安装"
            }
            status == DownloadManager.STATUS_FAILED -> {
                progressBar.isIndeterminate = false
                progressBar.progress = 0
                statusView.text = "下载失败"
                detailView.text = "请检查网络后重试"
                actionButton.text = "重新下载"
            }
            // A non-null status already implies progress is non-null, but the explicit check lets
            // progress be read below without a null check.
            progress != null && (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED) -> {
                val total = progress.totalBytes
                val downloaded = progress.downloadedBytes
                // Example: 3,000,000 of 12,000,000 bytes gives 25. coerceIn caps the value at 100
                // if downloaded exceeds total. An unknown total (0 or less) gives 0 and an
                // indeterminate bar.
                val percent = if (total > 0L) {
                    (downloaded.toDouble() / total * 100).toInt().coerceIn(0, 100)
                } else {
                    0
                }
                progressBar.isIndeterminate = total <= 0L
                // The progress value is left untouched while the bar is indeterminate.
                if (total > 0L) {
                    progressBar.progress = percent
                }
                statusView.text = when (progress.status) {
                    DownloadManager.STATUS_PENDING -> "正在准备下载…"
                    DownloadManager.STATUS_PAUSED -> "等待网络恢复…"
                    else -> if (total > 0L) "正在下载 $percent%" else "正在下载…"
                }
                // Negative byte counts are clamped to zero before formatting. Without a known
                // total, only the downloaded amount is shown, followed by a note that the size is
                // still being fetched.
                detailView.text = Formatter.formatShortFileSize(this, downloaded.coerceAtLeast(0L)) +
                    if (total > 0L) " / " + Formatter.formatShortFileSize(this, total.coerceAtLeast(0L))
                    else " · 正在获取文件大小"
                actionButton.text = "下载中…"
            }
            else -> {
                progressBar.isIndeterminate = false
                progressBar.progress = 0
                // Idle state: no download is known, or the last query failed. A stored error
                // message replaces the default hint and switches the button to retry.
                statusView.text = if (errorMessage.element != null) "更新暂未完成" else "准备好更新了"
                detailView.text = errorMessage.element ?: "下载完成后，点击立即安装完成更新"
                actionButton.text = if (errorMessage.element == null) "下载更新" else "重新下载"
            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or by an outside touch. forceUpdate also removes the
     * skip checkbox and the Later button. The positive button gets a null listener here;
     * DialogShowListener receives the views, watcher and errorMessage when the dialog is shown,
     * and ReleaseOnDismiss gets the same watcher on dismiss.
     */
    fun showUpdateDialog(info: AppVersionResponse, skipKey: String) {
        val density = resources.displayMetrics.density
        val accent = Color.rgb(51, 144, 236)
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        // Dp sizes are multiplied by density and truncated; for example, 24 dp at density 2.75
        // gives 66 px.
        val horizontalPadding = (24 * density).toInt()
        val smallPadding = (8 * density).toInt()
        content.setPadding(horizontalPadding, smallPadding, horizontalPadding, (12 * density).toInt())

        val titleView = TextView(this)
        titleView.text = "↑  畅聊新版本"
        titleView.textSize = 24.0f
        titleView.setTextColor(accent)
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        content.addView(titleView)

        val versionView = TextView(this)
        versionView.text = "V" + info.version +
            (if (info.forceUpdate) " · 必须更新" else " · 体验最新功能")
        versionView.textSize = 14.0f
        val padding = (16 * density).toInt()
        versionView.setPadding(0, smallPadding, 0, padding)
        content.addView(versionView)

        // Blank notes add no view, so no empty padded gap appears.
        if (!info.notes.isBlank()) {
            val notesView = TextView(this)
            notesView.text = info.notes
            notesView.textSize = 14.0f
            notesView.setPadding(0, 0, 0, padding)
            content.addView(notesView)
        }

        // Card holding the download status, progress bar and size details
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(padding, padding, padding, padding)
        val background = GradientDrawable()
        background.setColor(Color.rgb(237, 246, 255))
        val radius = (14 * density).toInt()
        background.cornerRadius = radius.toFloat()
        card.background = background

        val statusView = TextView(this)
        statusView.textSize = 16.0f
        statusView.setTextColor(accent)
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.max = 100
        progressBar.progressTintList = ColorStateList.valueOf(accent)
        val detailView = TextView(this)
        detailView.textSize = 12.0f
        detailView.setTextColor(Color.rgb(82, 105, 128))
        detailView.setPadding(0, smallPadding, 0, 0)

        card.addView(statusView)
        // The bar is smallPadding (8 dp) tall and sits below the status text by the 14 dp value
        // also used as the card's corner radius.
        val params = LinearLayout.LayoutParams(MATCH_PARENT, smallPadding)
        params.topMargin = radius
        card.addView(progressBar, params)
        card.addView(detailView)
        content.addView(card)

        // Always created, because UpdateReminderListener and DialogShowListener take it even when
        // a forced update keeps it off screen.
        val ignoreBox = CheckBox(this)
        ignoreBox.text = "此版本不再提醒"
        if (!info.forceUpdate) {
            content.addView(ignoreBox)
        }

        val scrollView = ScrollView(this)
        scrollView.addView(content)
        val builder = AlertDialog.Builder(this).setTitle("发现新版本").setView(scrollView)
        builder.setCancelable(false)
        builder.setPositiveButton("下载更新", null)
        if (!info.forceUpdate) {
            builder.setNegativeButton("稍后", UpdateReminderListener(ignoreBox, this, skipKey, info))
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // Both start empty. watcher is shared by the dismiss and show listeners, and errorMessage
        // by the show listener and updateDownloadState, so a value one of them stores is seen by
        // the others.
        val watcher = Ref.ObjectRef<Any?>()
        val errorMessage = Ref.ObjectRef<String?>()
        dialog.setOnDismissListener(ReleaseOnDismiss(1, watcher))
        dialog.setOnShowListener(
            DialogShowListener(
                dialog, accent, watcher, this, info, errorMessage,
                ignoreBox, progressBar, statusView, detailView
            )
        )
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        repository = ChatRepository(this)

        // With no active session, the activity returns before setContentView, so bottomNavigation
        // stays null for onResume.
        if (!repository.hasActiveSession()) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        bottomNavigation = findViewById<BottomNavigationView?>(R.id.bottomNavigation)
        val bottomNav = bottomNavigation!!

        ToolbarInsets.setupWindow(this, R.color.header_background, R.color.light_background, false)

        // The toolbar's layout height and top padding as they are now are passed to the inset
        // listener; requestApplyInsets then asks for insets to be dispatched.
        ViewCompat.setOnApplyWindowInsetsListener(
            toolbar,
            ToolbarStatusBarInsets(toolbar.layoutParams.height, toolbar.paddingTop)
        )
        toolbar.requestApplyInsets()

        ToolbarInsets.setupBottomBar(bottomNav)
        setSupportActionBar(toolbar)

        NotificationChannels.ensureChannels(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so earlier
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionRequest.launch("android.permission.POST_NOTIFICATIONS")
            }
        }

        bottomNavigation!!.setOnItemSelectedListener(MainMenuHandler(this))

        // Only a fresh start selects the chats tab; after recreation the restored selection is
        // kept. The listener is attached first, so this selection reaches MainMenuHandler.
        if (savedInstanceState == null) {
            bottomNav.setSelectedItemId(R.id.nav_chats)
        }

        // onResume, which runs after onCreate, calls these refreshes again. That second
        // refreshConversations call only sets pendingRefresh if the first load is still marked as
        // running.
        loadHomeData()
        refreshConversations()
        lifecycleScope.launch(block = DelayedMainRefresh(this))
        lifecycleScope.launch(block = BottomMenuLoader(this))
        lifecycleScope.launch { checkAppUpdate(this@MainActivity) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.menu_main, menu)
        menu.findItem(R.id.action_add)?.setVisible(true)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_add -> {
                // Skips the popup while the activity is finishing or destroyed, since there is no
                // window left to attach it to.
                if (!this.isFinishing && !this.isDestroyed) {
                    val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
                    // The popup opens at the toolbar's end edge.
                    val popup = PopupMenu(this, toolbar, Gravity.END)

                    val menu = popup.menu
                    // The items get ids 1 to 5, with order values 0 to 4; the shared
                    // MainMenuHandler sees these ids on click.
                    menu.add(0, 1, 0, R.string.create_group).setIcon(android.R.drawable.ic_menu_myplaces)
                    menu.add(0, 2, 1, R.string.add_friend).setIcon(android.R.drawable.ic_input_add)
                    menu.add(0, 3, 2, R.string.scan).setIcon(android.R.drawable.ic_menu_camera)
                    menu.add(0, 4, 3, "发起会议").setIcon(android.R.drawable.ic_menu_slideshow)
                    menu.add(0, 5, 4, R.string.acta_meeting_list_title).setIcon(android.R.drawable.ic_menu_agenda)

                    popup.setForceShowIcon(true)

                    popup.setOnMenuItemClickListener(MainMenuHandler(this))

                    popup.show()
                }
                return true
            }
            R.id.action_logout -> {
                // Cancel only closes the dialog; confirming goes to DialogClickListener with 3.
                AlertDialog.Builder(this)
                    .setTitle("退出登录")
                    .setMessage("确定要退出当前账号吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("退出", DialogClickListener(3, this))
                    .show()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Null when onCreate redirected to the splash screen; nothing below was set up in that
        // case.
        if (bottomNavigation == null) return

        // The account tab uses the immersive look without a toolbar, matching showFragment.
        val isAccount = bottomNavigation!!.getSelectedItemId() == R.id.nav_account
        setImmersiveMode(isAccount)
        loadHomeData()
        refreshConversations()
        lifecycleScope.launch(block = DelayedMainRefresh(this))
    }

    override fun onStart() {
        super.onStart()
        // Without an active session, the session is not resumed and no listener is added.
        if (repository.hasActiveSession()) {
            repository.resumeSession()
            EventDispatcher.addListener(stateListener)
        }
    }

    override fun onStop() {
        EventDispatcher.removeListener(stateListener)
        super.onStop()
    }

    /**
     * Every realtime event reaches here (RoomEventHandler 3); only an incoming call is handled: it
     * opens the call screen with the extras IncomingCallActivity reads. Its own signalling
     * (call_answer, call_candidate, call_ended …) is left to the call screen.
     */
    fun handleCallState(eventName: String, payload: String) {
        if (eventName != "call_invite" || isFinishing || isDestroyed) return
        // runCatching turns a parse failure into null, so a malformed payload is dropped silently.
        val data = runCatching { ApiClient.instance.getGson().fromJson(payload, JsonObject::class.java) }.getOrNull() ?: return
        // A missing or non-primitive callId ends the handling, so the call screen never opens
        // without an id.
        val callId = data.get("callId")?.takeIf { it.isJsonPrimitive }?.asString ?: return
        // Objects, arrays and missing keys read as null instead of throwing.
        fun text(key: String): String? = data.get(key)?.takeIf { it.isJsonPrimitive }?.asString
        startActivity(
            Intent(this, IncomingCallActivity::class.java)
                .putExtra("call_id", callId)
                .putExtra("caller_name", text("callerName"))
                .putExtra("caller_key", text("callerKey"))
                .putExtra("offer", text("offer"))
                .putExtra("call_type", text("callType") ?: text("type") ?: "audio")
                .putExtra("room_id", text("roomId"))
                .putExtra("outgoing", false)
        )
    }

    /**
     * When enabled, the toolbar is hidden and the status bar uses light_background with dark icons
     * (isAppearanceLightStatusBars true). Otherwise the toolbar is shown and the status bar uses
     * header_background with light icons.
     */
    fun setImmersiveMode(enabled: Boolean) {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        if (enabled) {
            toolbar.visibility = View.GONE
            getWindow().statusBarColor = getColor(R.color.light_background)
            WindowInsetsControllerCompat(getWindow(), getWindow().decorView).isAppearanceLightStatusBars = true
        } else {
            toolbar.visibility = View.VISIBLE
            getWindow().statusBarColor = getColor(R.color.header_background)
            WindowInsetsControllerCompat(getWindow(), getWindow().decorView).isAppearanceLightStatusBars = false
        }
    }

    fun loadHomeData() {
        // Unlike refreshConversations, this launch has no guard, so every call starts another
        // coroutine.
        lifecycleScope.launch(block = RequestBadgeUpdater(this))
    }

    fun refreshConversations() {
        if (isLoading) {
            pendingRefresh = true
            return
        }
        isLoading = true
        lifecycleScope.launch(block = UnreadBadgeUpdater(this))
    }

    /**
     * Cancelling before relaunching leaves only the newest job started here uncancelled.
     */
    fun restartSync() {
        syncJob?.cancel()
        syncJob = lifecycleScope.launch(block = SessionSyncJob(this))
    }

    /**
     * Replaces the container's content without adding a back-stack entry, then rebuilds the
     * options menu. Immersive mode is on only for AccountFragment.
     */
    fun showFragment(fragment: Fragment, title: String?) {
        val isAccount = fragment is AccountFragment
        setImmersiveMode(isAccount)
        supportActionBar?.title = title
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
        invalidateOptionsMenu()
    }
}
