/*
 * Plays one video full screen with custom controls, and can save that video to the public
 * Downloads folder. onCreate reads the URLs from the intent, finishes at once if the play URL is
 * blank, pads the bars for system insets, and wires the controls. The player is only created after
 * a background thread posts back through VideoCache.mainHandler, with VideoCache.activePlayers
 * counted up before that and down in onDestroy. updateControls, updateProgress, setControlsVisible
 * and scheduleHideControls share player, controlsVisible and userSeeking and call one another, so
 * each player or control change refreshes the button icons, the seek bar and the auto-hide timer.
 * onStop pauses a playing video and onStart resumes it, together with the 500 ms progress updater.
 */
package com.cysara.changliao

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.appcompat.app.AppCompatActivity
import insets.InsetsController
import insets.InsetsControllerApi26
import insets.InsetsControllerApi30
import insets.InsetsControllerApi35
import insets.InsetsControllerLegacy
import androidx.core.view.ViewCompat
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.media3.VideoCache
import androidx.core.view.SoftwareKeyboardControllerCompat
import androidx.core.view.WindowCompat
import java.io.File
import kotlin.coroutines.resume

class VideoPlayerActivity : AppCompatActivity() {
    var player: ExoPlayer? = null
    /**
     * Set in onStop when the video was playing, so onStart resumes only a video that onStop itself
     * paused.
     */
    var resumeOnStart = false
    /**
     * True only between entering the playback gate in onCreate and the matching decrement in
     * onDestroy.
     */
    var counted = false
    /**
     * True while the seek bar is being dragged; updateProgress then returns early so the updater
     * does not move the thumb under the finger.
     */
    var userSeeking = false
    var roundVideo = false
    val handler = Handler(Looper.getMainLooper())
    /**
     * The default setter would compile to setControlsVisible(Boolean), the same JVM signature as
     * the method below, so it is renamed.
     */
    @set:JvmName("assignControlsVisible")
    var controlsVisible = true

    val hideControlsRunnable = Runnable { setControlsVisible(false) }

    /**
     * Reposts itself every 500 ms; it is started in onStart and removed in onStop, and onDestroy
     * clears it with everything else on the handler.
     */
    val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 500L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        // 沉浸式全屏
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val remoteUrl = intent.getStringExtra(EXTRA_REMOTE_URL).orEmpty()
        // A missing or blank source URL falls back to the play URL, so a remote video is saved
        // from the same address it plays from.
        val saveUrl = intent.getStringExtra(EXTRA_SOURCE_URL).orEmpty().ifBlank { remoteUrl }
        roundVideo = intent.getBooleanExtra(EXTRA_ROUND_VIDEO, false)
        // Returning here comes before the gate, so counted stays false and onDestroy does not
        // decrement the counter.
        if (remoteUrl.isBlank()) {
            finish()
            return
        }

        // ── 窗口 Insets：顶部 + 底部一并处理 ─────────────────────
        val topBar = findViewById<View>(R.id.videoTopBar)
        val controlPanel = findViewById<View>(R.id.controlPanel)
        // The layout paddings are read once, so every insets pass adds the bar sizes to these base
        // values instead of to the padding added by an earlier pass.
        val topPadding = topBar.paddingTop
        val bottomPadding = controlPanel.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.videoPlayerRoot)
        ) { _, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars()
            )
            topBar.updatePadding(top = topPadding + bars.top)
            controlPanel.updatePadding(bottom = bottomPadding + bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        findViewById<View>(R.id.videoPlayerRoot).requestApplyInsets()

        val playerFrame = findViewById<View>(R.id.videoPlayerFrame)
        playerFrame.clipToOutline = roundVideo
        if (roundVideo) {
            // The dp size is converted to pixels and truncated: at density 2.625, 280 dp becomes
            // 735 px.
            val sizePx = (resources.displayMetrics.density * ROUND_VIDEO_PLAYER_SIZE_DP).toInt()
            playerFrame.background = getDrawable(R.drawable.bg_video_player_round_surface)
            playerFrame.layoutParams = playerFrame.layoutParams.apply {
                width = sizePx
                height = sizePx
            }
        }

        // ── 控制栏交互 ───────────────────────────────────────────
        findViewById<View>(R.id.closeButton).setOnClickListener { finish() }
        // runCatching turns every failure of saveVideoToDownloads, including its error(...)
        // messages, into a toast.
        findViewById<View>(R.id.videoSaveButton).setOnClickListener {
            lifecycleScope.launch {
                runCatching { saveVideoToDownloads(saveUrl) }
                    .onSuccess { Toast.makeText(this@VideoPlayerActivity, "视频已保存", Toast.LENGTH_SHORT).show() }
                    .onFailure { Toast.makeText(this@VideoPlayerActivity, it.message ?: "视频保存失败", Toast.LENGTH_SHORT).show() }
            }
        }
        findViewById<View>(R.id.videoTapOverlay).setOnClickListener { setControlsVisible(!controlsVisible) }
        findViewById<View>(R.id.centerPauseButton).setOnClickListener { togglePlayback() }
        findViewById<View>(R.id.videoPlayPauseButton).setOnClickListener { togglePlayback() }
        findViewById<SeekBar>(R.id.videoSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The 500 ms updater moves the bar too; only a user's move keeps the controls up.
                if (!fromUser) return
                updateProgress()
                scheduleHideControls()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                userSeeking = true
                setControlsVisible(true)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                userSeeking = false
                // The bar's max is the duration in milliseconds, so progress can be passed
                // straight to seekTo.
                player?.seekTo(seekBar?.progress?.toLong() ?: 0L)
                scheduleHideControls()
            }
        })

        // ── 播放 ─────────────────────────────────────────────────
        // 播放门禁：计数加一，由后台线程回调 ready 后再创建播放器
        val playerView = findViewById<PlayerView>(R.id.videoPlayerView)
        // Set before the increment so onDestroy always balances it. Until the posted ready() runs,
        // player is null and every player call here is null-safe; a ready() that comes after
        // onDestroy makes no player, as nothing would release it.
        counted = true
        val ready = { if (!isDestroyed) preparePlayer(playerView, remoteUrl) }
        VideoCache.activePlayers.incrementAndGet()
        // The thread does nothing except post ready() to VideoCache.mainHandler; the player is
        // created in that posted call.
        val thread = Thread { VideoCache.mainHandler.post { ready() } }
        thread.name = "video-playback-gate"
        // As a daemon, the thread does not keep the process alive.
        thread.isDaemon = true
        thread.start()
        // Runs while player is still null; updateControls and updateProgress handle that by
        // showing a play icon and leaving the seek bar alone.
        setControlsVisible(true)
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message, both the progress updater and
        // the hide timer.
        handler.removeCallbacksAndMessages(null)
        // The view is detached before the player is released.
        findViewById<PlayerView>(R.id.videoPlayerView)?.player = null
        player?.release()
        player = null
        // 仅在进入了门禁时才释放计数
        if (counted) {
            counted = false
            // The decrement stops at zero, so a counter that is already 0 stays 0 instead of going
            // negative.
            VideoCache.activePlayers.updateAndGet { if (it > 0) it - 1 else 0 }
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        handler.post(progressUpdater)
        if (resumeOnStart) {
            player?.play()
            resumeOnStart = false
        }
    }

    override fun onStop() {
        resumeOnStart = player?.isPlaying == true
        if (resumeOnStart) player?.pause()
        handler.removeCallbacks(progressUpdater)
        super.onStop()
    }

    /**
     * Repeat-one loops round videos, and the listener refreshes the controls on each play or state
     * change; the built-in controller is switched off because this screen draws its own.
     */
    private fun preparePlayer(playerView: PlayerView, url: String) {
        player = VideoCache.createPlayer(this, url)
            .apply {
                if (roundVideo) repeatMode = Player.REPEAT_MODE_ONE
                addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) { updateControls() }
                    override fun onPlaybackStateChanged(playbackState: Int) { updateControls() }
                })
            }
        playerView.useController = false
        playerView.player = player
        updateControls()
    }

    /**
     * A null player is ignored, but the controls are still shown, which restarts the hide timer.
     */
    private fun togglePlayback() {
        player?.let { if (it.isPlaying) it.pause() else it.play() }
        setControlsVisible(true)
    }

    fun updateControls() {
        val playing = player?.isPlaying == true
        val buffering = player?.playbackState == Player.STATE_BUFFERING
        findViewById<ImageView>(R.id.videoPlayPauseButton)
            .setImageResource(if (playing) R.drawable.ic_media_pause else R.drawable.ic_media_play)
        findViewById<View>(R.id.videoLoadingIndicator).visibility = if (buffering) View.VISIBLE else View.GONE
        // The centre button shows only when the video is paused, not buffering, and the controls
        // are up.
        findViewById<View>(R.id.centerPauseButton).visibility = if (!playing && !buffering && controlsVisible) View.VISIBLE else View.GONE
        updateProgress()
        // Each refresh restarts the auto-hide timer, so any play or state change keeps the
        // controls up for another 2.8 s.
        scheduleHideControls()
    }

    fun updateProgress() {
        if (userSeeking) return
        val current = player ?: return
        // The player reports a negative duration such as C.TIME_UNSET while the duration is
        // unknown, so non-positive values become 0.
        val duration = current.duration.takeIf { it > 0L } ?: 0L
        val position = current.currentPosition.coerceAtLeast(0L)
        val seekBar = findViewById<SeekBar>(R.id.videoSeekBar)
        // Seek bar values are milliseconds clamped to Int.MAX_VALUE; for a duration of 95000 and a
        // position of 61000 the labels read "1:01" and "1:35".
        seekBar.max = duration.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        seekBar.progress = position.coerceAtMost(seekBar.max.toLong()).toInt()
        findViewById<TextView>(R.id.videoCurrentTime).text = formatTime(position)
        findViewById<TextView>(R.id.videoTotalTime).text = formatTime(duration)
    }

    fun setControlsVisible(visible: Boolean) {
        controlsVisible = visible
        val vis = if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.videoTopBar).visibility = vis
        findViewById<View>(R.id.controlPanel).visibility = vis
        // 沉浸式全屏：显示控件时露出系统栏，隐藏时回到完全沉浸。
        val keyboardController = SoftwareKeyboardControllerCompat(window.decorView)
        val sdk = Build.VERSION.SDK_INT
        // Picks the insets controller for API 35 and up, 30 and up, 26 and up, or older, and
        // builds a new one on every call.
        val controller: InsetsController = if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            InsetsControllerApi35(window, keyboardController)
        } else if (sdk >= Build.VERSION_CODES.R) {
            InsetsControllerApi30(window, keyboardController)
        } else if (sdk >= Build.VERSION_CODES.O) {
            InsetsControllerApi26(window, keyboardController)
        } else {
            InsetsControllerLegacy(window, keyboardController)
        }
        controller.applyBehavior()
        if (visible) {
            controller.show(SYSTEM_BAR_TYPES)
        } else {
            controller.hide(SYSTEM_BAR_TYPES)
        }
        // Refreshing here lets the centre button follow the new visibility and schedules hiding
        // once the controls are shown.
        updateControls()
    }

    fun scheduleHideControls() {
        // Any pending hide is dropped first, so at most one timer is waiting; nothing is posted
        // while paused, so a paused video keeps its controls.
        handler.removeCallbacks(hideControlsRunnable)
        if (controlsVisible && player?.isPlaying == true) {
            handler.postDelayed(hideControlsRunnable, CONTROLS_HIDE_DELAY_MS)
        }
    }

    /**
     * Saves the video to the public Downloads folder: the cached copy, or after downloading it
     * into the cache.
     */
    suspend fun saveVideoToDownloads(url: String) {
        // The cached file is used if there is one; otherwise the download callback resumes the
        // coroutine with a File or null, and null ends in error().
        val file = VideoCache.findVideoFile(this, url) ?: suspendCancellableCoroutine<File?> { cont ->
            VideoCache.downloadVideo(this, url, {}) { cont.resume(it) }
        } ?: error("视频下载失败")
        withContext(Dispatchers.IO) {
            // The millisecond timestamp keeps the names of successive saves apart.
            val name = "video_${System.currentTimeMillis()}.mp4"
            // From Android 10 the file is added through MediaStore.Downloads with a relative path
            // instead of being written to a file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: error("无法创建文件")
                // A null output stream fails the save, and the cached file is copied under IO
                // while both streams are closed by use.
                contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } ?: error("无法保存视频")
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
                file.copyTo(File(dir, name), overwrite = true)
            }
        }
    }

    companion object {
        const val defaultFlags = 0
        const val EXTRA_REMOTE_URL = "video_url"
        const val EXTRA_SOURCE_URL = "video_source_url"
        const val EXTRA_ROUND_VIDEO = "round_video"

        private const val CONTROLS_HIDE_DELAY_MS = 2800L
        private const val ROUND_VIDEO_PLAYER_SIZE_DP = 280

        // 系统栏类型掩码
        private val SYSTEM_BAR_TYPES = WindowInsetsCompat.Type.systemBars()

        /** The player for videoUrl (a remote or file URL); sourceUrl is the remote URL used for saving. */
        @JvmStatic
        fun createIntent(context: Context, videoUrl: String, title: String?, roundVideo: Boolean, sourceUrl: String?): Intent =
            Intent(context, VideoPlayerActivity::class.java)
                .putExtra(EXTRA_REMOTE_URL, videoUrl)
                .putExtra("title", title)
                .putExtra(EXTRA_ROUND_VIDEO, roundVideo)
                .putExtra(EXTRA_SOURCE_URL, sourceUrl)

        @JvmStatic
        fun formatTime(value: Long): String {
            // Milliseconds are cut to whole seconds and negatives become 0: 3725000 gives
            // "1:02:05", 65000 gives "1:05" and -5 gives "0:00".
            val totalSeconds = (value / 1_000).toInt().coerceAtLeast(0)
            val hours = totalSeconds / 3_600
            val minutes = (totalSeconds % 3_600) / 60
            val seconds = totalSeconds % 60
            return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
            else "%d:%02d".format(minutes, seconds)
        }
    }
}
