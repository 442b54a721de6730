/*
 * Holds one meeting web page outside any single activity, so the call survives its screen being
 * recreated, minimized to a floating window or kept alive by a background service. The WebView is
 * built on a swappable context wrapper; `attachToHost` moves it into a new activity and points the
 * wrapper at it, and `release` tears everything down once. The page's bridge drives the lifecycle
 * through `prepare`, `begin`, `onMediaPermissionGranted` and `update`. Call audio is routed only
 * while a host is attached: `enableCallAudio` saves the device's audio mode and speaker state, and
 * `restoreAudio` puts them back; both are idempotent through `audioRouted`.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import app.chat2.ChatRepository
import com.google.gson.Gson
import com.cysara.changliao.MeetingActivity
import com.cysara.changliao.MeetingService
import java.lang.ref.WeakReference
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class MeetingWindow(
    app: Context,
    val roomId: String,
    val meetingId: String?,
    val creationEntry: Boolean
) {
    companion object {
        /** 全进程唯一实例 */
        @JvmStatic
        var instance: MeetingWindow? = null
    }

    val appContext: Context = app
    /**
     * The WebView is built on this wrapper so that its base context can be switched to whichever
     * activity hosts it at the moment.
     */
    val contextWrapper = MutableContextWrapper(app)
    @JvmField val webView: WebView = WebView(contextWrapper)
    val repository = ChatRepository(app)
    val gson = Gson()
    /**
     * The supervisor job keeps one failed child from cancelling the others; the scope is cancelled
     * in `release`.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val audioManager = app.getSystemService(AudioManager::class.java)!!

    // —— Activity 生命周期 ——
    var hostRef: WeakReference<MeetingActivity> = WeakReference(null)

    /**
     * Volatile so that a value written on one thread is seen by others.
     */
    @Volatile
    var pageUri: URI? = null
    var title: String = "畅聊会议"
    /** The page's callback id for a file pick in progress; null when no pick is pending. */
    var pendingPickId: String? = null

    // 音频路由状态
    private var savedAudioMode: Int = AudioManager.MODE_NORMAL
    /**
     * Saved by `enableCallAudio` and written back by `restoreAudio`; meaningful only while
     * `audioRouted` is true.
     */
    private var savedSpeakerphoneOn: Boolean = false
    private var focusRequest: AudioFocusRequest? = null
    /**
     * True from the moment the call route is applied until it is restored; it stops routing from
     * being applied twice, which would overwrite the saved device state.
     */
    private var audioRouted: Boolean = false
    /**
     * Records that the page wants call audio even while no host is attached; `attachToHost`
     * applies it when a screen takes the page back.
     */
    var audioRoutingPending: Boolean = false

    // 悬浮窗状态
    var floatingView: DragOverlayView? = null

    // 是否已资源释放
    var released = false

    /** Set once the page reports the meeting joined: from then on the meeting may be minimized. */
    var minimizeReady = false

    /** Guards the one-time start after joining (StartOnceLambda). */
    var started = false

    init {
        instance = this

        webView.apply {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }

            // The page reaches native code through this object under the name "MeetingNative",
            // which `release` removes before destroying the view.
            addJavascriptInterface(WebBridge(this@MeetingWindow), "MeetingNative")
            webViewClient = MeetingWebViewClient(this@MeetingWindow)
            webChromeClient = MeetingWebChromeClient(this@MeetingWindow)
        }

        webView.loadUrl("https://meeting.local/meeting-window.html")
    }

    // ——— Activity 生命周期回调 ———

    /**
     * 将 WebView 从旧容器中移除，并切换到新的 MeetingActivity。
     */
    fun attachToHost(host: MeetingActivity) {
        // Any floating overlay is torn down first, so the WebView is never in two parents.
        if (floatingView != null) {
            detachFloatingView()
        }
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.alpha = 1f
        hostRef = WeakReference(host)
        // From here on, dialogs and permission requests raised by the WebView use the new activity
        // as their context.
        contextWrapper.baseContext = host
        if (audioRoutingPending) {
            enableCallAudio()
        }
        // The page's minimized and keyboard styles are cleared, since it is full screen again in a
        // host.
        webView.evaluateJavascript(
            "document.body && document.body.classList.remove('meeting-minimized','keyboard-open')",
            null
        )
    }

    /**
     * 释放资源（销毁 WebView），之后不可再用。
     */
    fun release() {
        // Repeated calls do nothing. Audio is restored and the overlay removed before the WebView
        // is destroyed, and the host activity is finished last, after the foreground service is
        // stopped.
        if (released) return
        released = true
        audioRoutingPending = false
        restoreAudio()
        detachFloatingView()
        val host = hostRef.get()
        hostRef.clear()
        webView.removeJavascriptInterface("MeetingNative")
        webView.stopLoading()
        webView.destroy()
        scope.cancel()
        if (instance === this) instance = null
        appContext.stopService(Intent(appContext, MeetingService::class.java))
        host?.finish()
    }

    // ———— 音频相关 ————

    fun enableCallAudio() {
        if (audioRouted) return
        audioRouted = true
        savedAudioMode = audioManager.mode
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // On SDK 31 and later the built-in earpiece is preferred, then the built-in speaker; if
        // neither is listed, the communication device is left unchanged. On SDK 29 and 30 the
        // speakerphone is forced on, and below SDK 29 it is forced off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            val earpiece = devices.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            } ?: devices.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }
            if (earpiece != null) {
                audioManager.setCommunicationDevice(earpiece)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = true
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
        }

        // Voice-call focus is requested with a stored request on SDK 26 and later, so
        // `restoreAudio` can abandon that same request.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .build()
                .also { audioManager.requestAudioFocus(it) }
        } else {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    /** Joined: call audio is wanted, and applies now if a host shows the page. */
    fun prepare() {
        audioRoutingPending = true
        // The wish is recorded even when no host is attached; routing applies now only if a live
        // host shows the page.
        if (!released && hostRef.get() != null) enableCallAudio()
    }

    /** Joined: the meeting may now leave the screen (floating window, background service). */
    fun begin() {
        minimizeReady = true
    }

    /** The page closed itself: the window and its host go away. */
    fun update() {
        release()
    }

    /** The page got its camera/microphone: the call audio route applies while a host is attached. */
    fun onMediaPermissionGranted() {
        if (!released && hostRef.get() != null) enableCallAudio()
    }

    /**
     * Returns false when the window is released, has no host, its host is finishing, or the
     * service fails to start; in the last case the user is told to keep the meeting page open.
     */
    fun startBackgroundService(): Boolean {
        if (released) return false
        val host = hostRef.get() ?: return false
        if (host.isFinishing) return false
        var ok = true
        runCatching {
            val intent = Intent(appContext, MeetingService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent)
            } else {
                appContext.startService(intent)
            }
        }.onFailure {
            ok = false
            Toast.makeText(appContext, "会议后台服务启动失败，请保持会议页面打开", Toast.LENGTH_LONG).show()
        }
        return ok
    }

    // ———— 悬浮窗 ————

    /**
     * 把 WebView 从当前容器中摘出并移除悬浮窗 View，不释放 WebView。
     */
    private fun detachFloatingView() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.alpha = 1f
        floatingView?.let {
            // Removal errors are swallowed, so detaching an overlay that is no longer attached
            // does not throw.
            runCatching { windowManager.removeViewImmediate(it) }
        }
        floatingView = null
    }

    // ———— 内部 ————

    fun restoreAudio() {
        // Runs only after `enableCallAudio`, and undoes it in reverse: it clears the device,
        // restores the speaker and mode, then drops focus by whichever API matches the SDK level.
        if (!audioRouted) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        }
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = savedSpeakerphoneOn
        audioManager.mode = savedAudioMode
        focusRequest?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(it)
            }
        }
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(null)
        }
        focusRequest = null
        audioRouted = false
    }
}
