/*
 * Hosts a meeting's WebView full screen and can move it into a small draggable overlay so the
 * meeting keeps running after this activity finishes. The session object is shared through
 * MeetingWindow.instance and outlives any one activity. onCreate reuses it or builds one, attaches
 * this activity as host and puts its webView in the content layout, and onNewIntent reattaches it.
 * minimizeToFloatingWindow starts the background service, moves the webView into a hidden 1×1 slot
 * inside the overlay, then finishes. onDestroy lets go of the session, and page permission
 * requests wait in pendingPermissionRequest until permissionLauncher answers.
 */
package com.cysara.changliao

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.PermissionRequest
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.core.net.toUri
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import app.ui.DragOverlayView
import app.ui.MeetingWindow
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.SoftwareKeyboardControllerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import insets.InsetsControllerApi26
import insets.InsetsControllerApi30
import insets.InsetsControllerApi35
import insets.InsetsControllerLegacy
import activity.BackCallback
import kotlin.jvm.internal.Ref

class MeetingActivity : AppCompatActivity() {
    /**
     * Null until onCreate accepts the room id, so every later use checks it for null.
     */
    @JvmField var session: MeetingWindow? = null
    /**
     * A page permission request still waiting for an answer. permissionLauncher and onDestroy both
     * clear it, so it is granted or denied at most once.
     */
    var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Both overlay launchers retry minimizing only when the user returns with overlay permission
     * granted. Otherwise the activity stays as it is.
     */
    val overlayLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (Settings.canDrawOverlays(this)) {
            minimizeToFloatingWindow()
        }
    }
    @JvmField val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (Settings.canDrawOverlays(this)) {
            minimizeToFloatingWindow()
        }
    }
    /** Picks a cover image or music file for the page; the answer goes back through the session's pendingPickId. */
    val pickLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { app.ui.MeetingCallback(this, 0).onActivityResult(it) }
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val request = pendingPermissionRequest ?: return@registerForActivityResult
        pendingPermissionRequest = null
        // One granted permission is enough to grant everything the page asked for. For example, if
        // the camera is refused but the microphone is allowed, both resources are granted, and the
        // request is denied only when every permission is refused.
        if (permissions.values.any { it }) request.grant(request.resources) else request.deny()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val roomId = intent.getStringExtra("roomId").orEmpty()
        // The room id must be a UUID of hex groups 8-4-4-4-12. A missing extra becomes an empty
        // string, fails the match and finishes the activity before any window setup.
        if (!Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matches(roomId)) {
            finish(); return
        }
        // Content is drawn edge to edge, and the insets listener attached to the layout below
        // handles the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val keyboard = SoftwareKeyboardControllerCompat(window.decorView)
        // Chooses the insets controller for this SDK level and hides the system bars while the
        // meeting is shown.
        val sdk = Build.VERSION.SDK_INT
        (if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) InsetsControllerApi35(window, keyboard)
        else if (sdk >= Build.VERSION_CODES.R) InsetsControllerApi30(window, keyboard)
        else if (sdk >= Build.VERSION_CODES.O) InsetsControllerApi26(window, keyboard)
        else InsetsControllerLegacy(window, keyboard)).hideSystemBars()
        val existing = MeetingWindow.instance
        // A live session for another room is still reused instead of the requested one. The toast
        // tells the user the current meeting was restored.
        if (existing != null && existing.roomId != roomId) {
            Toast.makeText(this, "已恢复当前会议，请先离开后再进入其他会议", Toast.LENGTH_SHORT).show()
        }
        // A new session gets applicationContext rather than this activity, so it does not keep the
        // activity as its context.
        val current = existing ?: MeetingWindow(
            applicationContext, roomId, intent.getStringExtra("meetingId"),
            intent.getBooleanExtra("creationEntry", false),
        )
        session = current
        current.attachToHost(this)
        val layout = FrameLayout(this).apply { addView(current.webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        setContentView(layout)
        // The page keeps clear of the system bars and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(layout) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            v.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom)
            WindowInsetsCompat.CONSUMED
        }
        // Asks for insets right away, so the listener runs with the current bars before any
        // change.
        layout.requestApplyInsets()
        // Registered with this activity as lifecycle owner, so the callback goes away when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, BackCallback(current))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A different room id only shows a toast, and the current session stays attached. A null
        // session also fails this comparison.
        if (intent.getStringExtra("roomId") != session?.roomId) {
            Toast.makeText(this, "请先离开当前会议，再进入其他会议", Toast.LENGTH_SHORT).show()
        }
        session?.attachToHost(this)
        // The webView is added back only when it has no parent, which is the case after an earlier
        // host removed it. It assumes the first child of content is the FrameLayout set in
        // onCreate.
        session?.webView?.takeIf { it.parent == null }?.let {
            (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout)
                .addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }

    fun minimizeToFloatingWindow() {
        val session = this.session ?: return
        if (!session.minimizeReady) { Toast.makeText(this, "请先进入会议", Toast.LENGTH_SHORT).show(); return }
        // Without overlay permission, it explains why and opens the system settings page.
        // settingsLauncher calls back here when the user returns.
        if (!Settings.canDrawOverlays(this)) {
            val builder = AlertDialog.Builder(this).setTitle("开启会议悬浮窗")
            builder.setMessage("最小化需要允许畅聊显示在其他应用上层。开启后返回即可继续最小化。")
            builder.setPositiveButton("去开启") { _, _ ->
                settingsLauncher.launch(Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    "package:$packageName".toUri(),
                ))
            }
            builder.setNegativeButton("取消", null)
            builder.show()
            return
        }
        if (!session.minimizeReady || session.released) return
        if (!Settings.canDrawOverlays(session.appContext)) return
        // The meeting is already minimized, so only this activity closes.
        if (session.floatingView != null) { finish(); return }
        // If the service cannot start, nothing has been moved yet.
        if (!session.startBackgroundService()) return

        val web = session.webView
        // Parent, index and layout params are saved so the catch block can put the webView back
        // where it was.
        val originalParent = web.parent as? ViewGroup
        val originalIndex = originalParent?.indexOfChild(web) ?: 0
        val originalParams = web.layoutParams
        val density = session.appContext.resources.displayMetrics.density
        // The bubble is 60dp square. For example, at density 3.0 it is 180px, placed 36px from the
        // left and 330px from the top.
        val size = (60 * density).toInt()
        // NOT_FOCUSABLE lets key input go to the app underneath. KEEP_SCREEN_ON stops the screen
        // from sleeping while the bubble is shown.
        val params = WindowManager.LayoutParams(
            size, size,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START; x = (12 * density).toInt(); y = (110 * density).toInt() }
        // These mutable holders are shared with DragOverlayView along with params, so values it
        // writes during one touch event are still there at the next.
        val rawX = Ref.FloatRef(); val rawY = Ref.FloatRef()
        val startX = Ref.IntRef(); val startY = Ref.IntRef(); val dragged = Ref.BooleanRef()
        val overlay = DragOverlayView(rawX, rawY, startX, params, startY, dragged, session, density, session.appContext).apply {
            contentDescription = "会议悬浮窗，点击返回会议，拖动调整位置"
        }
        val root = FrameLayout(session.appContext).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL
                setColor(Color.rgb(22, 112, 104)); setStroke((1 * density).toInt(), Color.WHITE) }
            elevation = (6 * density).toInt().toFloat()
        }
        root.addView(ImageView(session.appContext).apply {
            setImageResource(android.R.drawable.ic_menu_call)
            setColorFilter(Color.WHITE); contentDescription = "返回会议"
        }, FrameLayout.LayoutParams((28 * density).toInt(), (28 * density).toInt(), Gravity.CENTER))
        // The webView leaves the activity and stays alive inside the bubble, fully transparent at
        // 1×1 px in the top-left corner. The page and its media keep running while only the call
        // icon shows.
        originalParent?.removeView(web)
        web.alpha = 0f
        root.addView(web, FrameLayout.LayoutParams(1, 1, Gravity.TOP or Gravity.START))
        overlay.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        try {
            // floatingView is set only after addView succeeds, so a failure leaves the session
            // marked as not minimized.
            session.windowManager.addView(overlay, params)
            session.floatingView = overlay
            (session.appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(web.windowToken, 0)
            web.clearFocus()
            // Tells the page it is minimized and clears the keyboard and fullscreen states.
            web.evaluateJavascript("document.body.classList.remove('keyboard-open','fullscreen-media');document.body.classList.add('meeting-minimized');document.getElementById('landscape').textContent='全屏观看'", null)
            // If the host activity still exists, its system bars come back and its orientation is
            // freed before it finishes.
            val host = session.hostRef.get()
            host?.let {
                val keyboard = SoftwareKeyboardControllerCompat(it.window.decorView)
                val sdk = Build.VERSION.SDK_INT
                (if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) InsetsControllerApi35(it.window, keyboard)
                else if (sdk >= Build.VERSION_CODES.R) InsetsControllerApi30(it.window, keyboard)
                else if (sdk >= Build.VERSION_CODES.O) InsetsControllerApi26(it.window, keyboard)
                else InsetsControllerLegacy(it.window, keyboard)).show(WindowInsetsCompat.Type.systemBars())
                it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            // The wrapper is rebased onto the app context, so it no longer resolves through the
            // activity that is about to finish.
            session.contextWrapper.setBaseContext(session.appContext)
        } catch (e: Exception) {
            // Undoes the move: the webView becomes visible again at its old index with its old
            // params.
            root.removeView(web)
            web.alpha = 1f
            originalParent?.addView(web, originalIndex, originalParams)
            Toast.makeText(session.appContext, "无法显示悬浮窗，请检查系统权限", Toast.LENGTH_LONG).show()
            return
        }
        // Reached only after the overlay was added. The activity closes and the meeting continues
        // in the bubble.
        finish()
    }

    override fun onDestroy() {
        // An unanswered page request is denied, so the page is not left waiting.
        pendingPermissionRequest?.deny()
        pendingPermissionRequest = null
        // Only the current host cleans up. An older activity destroyed after a newer one attached
        // leaves the session untouched.
        session?.takeIf { it.hostRef.get() === this }?.run {
            hostRef.clear()
            contextWrapper.setBaseContext(appContext)
            // Outside the overlay, the webView is detached so the next host can add it to its own
            // layout.
            if (floatingView == null) (webView.parent as? ViewGroup)?.removeView(webView)
            // Releases the session only when the activity is really finishing, not on a
            // configuration change, and the meeting never became minimizable. After minimizeReady,
            // the session outlives this activity.
            if (!minimizeReady && isFinishing && !released) release()
        }
        super.onDestroy()
    }

    companion object {
        const val NO_FLAGS = 0

        /** Opens the meeting of [roomId]; [creationEntry] marks the one who has just created it. */
        fun createIntent(context: Context, roomId: String, meetingId: String?, creationEntry: Boolean): Intent =
            Intent(context, MeetingActivity::class.java)
                .putExtra("roomId", roomId)
                .putExtra("meetingId", meetingId)
                .putExtra("creationEntry", creationEntry)
    }
}
