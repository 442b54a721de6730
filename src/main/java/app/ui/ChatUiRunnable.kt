/*
 * Runs one of several UI operations on ChatActivity, chosen by an integer action code, when the
 * Runnable is executed. Every branch reads or writes fields of the activity, such as
 * pendingText/lastText, recordPressed, videoStarting and pinnedScrollAnimator, so these branches
 * share that state. Action 4 checks permissions and either starts audio recording, hands camera
 * setup to VideoRecordStarter, or launches a permission request. Code 12 and any unknown code both
 * just refresh the header.
 */
package app.ui

import android.animation.ObjectAnimator
import android.content.pm.PackageManager
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.R
import kotlinx.coroutines.launch

class ChatUiRunnable(val activity: ChatActivity, val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> { activity.refreshUi(true) }
            1 -> {
                // 录音按钮：64dp 大小，20dp 内边距，向下偏移 8dp
                val recordView = activity.audioRecordView
                val button = recordView.binding.recordIb
                val density = activity.resources.displayMetrics.density
                // With density 2.75 the button becomes 176 px square with 55 px padding and is
                // shifted down 22 px.
                val size = (64f * density).toInt()
                button.layoutParams = button.layoutParams.also { it.width = size; it.height = size }
                val pad = (20f * density).toInt()
                button.setPadding(pad, pad, pad, pad)
                button.translationY = 8f * density
            }
            2 -> activity.loadingView?.visibility = View.GONE
            3 -> {
                activity.pendingText?.let { body ->
                    activity.pendingText = null
                    // MarkReadAction runs only when the body differs from the last handled text;
                    // repeats are dropped.
                    if (body != activity.lastText) { activity.lastText = body;
                        activity.lifecycleScope.launch { MarkReadAction(activity, body, false)() } }
                }
            }
            4 -> {
                // 开始录制：检查权限后启动视频或语音录制
                activity.recordPressed = true
                activity.recordButton.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)

                val hasAudio = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                // Camera permission is needed only in video mode; in audio mode this is always
                // true.
                val hasCamera = !activity.videoMode || ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

                if (hasAudio && hasCamera) {
                    if (activity.videoMode) {
                        // 视频模式录制逻辑
                        if (activity.cameraAvailable && activity.activeRecording == null && !activity.videoStarting) {
                            activity.stopPlayback(); activity.stopRecordTimer(); activity.videoStarting = true; activity.videoResultHandled = false
                            // 在屏幕直接显示
                            activity.videoRecordingOverlay.visibility = View.VISIBLE; activity.videoRecordingOverlay.alpha = 1f; activity.videoRecordingOverlay.bringToFront(); activity.videoRecordingOverlay.requestLayout(); activity.videoRecordingOverlay.invalidate()
                            activity.videoRecordTime.text = "● 0:00"; activity.videoRecordHint.text = "正在启动相机…"; activity.videoRecordHint.setTextColor(activity.getColor(R.color.bg_message_received))
                            // 在预览视图上启动相机
                            val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
                            // The starter is queued on the preview's message loop rather than run
                            // inline, so the overlay changes above are applied first.
                            activity.videoPreview.post(VideoRecordStarter(cameraProviderFuture, activity))
                        }
                    } else { activity.startAudioRecording() }
                } else {
                    // The flag is set before either launcher is called, and video mode asks for
                    // both permissions at once.
                    activity.permissionRequested = true
                    if (activity.videoMode) activity.recordPermissionsLauncher.launch(arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO))
                    else activity.audioPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                }
            }
            5 -> { activity.finish() }
            6 -> { activity.adapter.setMessages(emptyList()); activity.loadMessages(false) }
            7 -> { activity.clearSelection(); activity.filterMessages("") }
            8 -> {
                // Walking from the last index down means a removal never shifts items not yet
                // visited; getOrNull covers the list shrinking meanwhile.
                for (idx in activity.adapter.messages.size - 1 downTo 0) {
                    val eventId = activity.adapter.messages.getOrNull(idx)?.eventId
                    if (eventId != null && activity.repository.isDeletedLocally(activity.roomId, eventId)) activity.adapter.removeMessage(eventId)
                }
                // A reload is skipped while a load is already in progress.
                if (!activity.loadingMessages) activity.loadMessages()
            }
            9 -> { activity.filterMessages("") }
            // Polling happens only when enabled and the activity is neither finishing nor
            // destroyed.
            10 -> { if (activity.pollingEnabled && !activity.isFinishing && !activity.isDestroyed) activity.pollMessages() }
            11 -> {
                // Any running marquee is cancelled and the scroll reset, so animators never stack
                // and each start is from zero.
                activity.pinnedScrollAnimator?.cancel(); activity.pinnedMessagesBar.scrollX = 0
                val text = activity.pinnedMessagesBar.text?.toString().orEmpty()
                if (text.isNotBlank() && activity.pinnedMessagesBar.width > 0) {
                    val textWidth = activity.pinnedMessagesBar.paint.measureText(text)
                    val dx = (textWidth - activity.pinnedMessagesBar.width).toInt()
                    // Text that overflows the bar by 8 px or less is not scrolled.
                    if (dx > 8) {
                        // The speed is 10 dp per second, clamped to 10–60 s; for example dx 550 px
                        // at density 2.75 gives 200 dp, so 20000 ms.
                        val durMs = ((dx / activity.resources.displayMetrics.density / 10f) * 1000f).toLong().coerceIn(10000L, 60000L)
                        // It scrolls back and forth forever, and the 900 ms delay applies only
                        // before the first pass.
                        activity.pinnedScrollAnimator = ObjectAnimator.ofInt(activity.pinnedMessagesBar, "scrollX", 0, dx).apply { duration = durMs; interpolator = LinearInterpolator(); repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE; startDelay = 900L; start() }
                    }
                }
            }
            12 -> { activity.updateHeader() }
            else -> { activity.updateHeader() }
        }
    }
}
