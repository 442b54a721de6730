package app.ui

import android.content.pm.PackageManager
import android.view.View
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.R
import java.io.File
import java.util.Collections

// Mode 0 waits for the camera provider, mode 1 binds the camera and starts recording.
class VideoRecordStarter private constructor(
    private val cameraFuture: ListenableFuture<ProcessCameraProvider>,
    private val activity: ChatActivity,
    private val mode: Int
) : Runnable {
    constructor(cameraFuture: ListenableFuture<ProcessCameraProvider>, activity: ChatActivity) : this(
        cameraFuture = cameraFuture,
        activity = activity,
        mode = 0
    )

    /**
     * Passing the activity first selects mode 1; the other argument order selects mode 0.
     */
    constructor(activity: ChatActivity, cameraFuture: ListenableFuture<ProcessCameraProvider>) : this(
        cameraFuture = cameraFuture,
        activity = activity,
        mode = 1
    )

    override fun run() {
        if (mode != 0) {
            // The start is dropped if video has been disabled, the camera isn't ready, or the
            // press ended while the camera future was pending. The overlay is hidden again in that
            // case.
            if (!activity.videoEnabled || !activity.cameraReady || !activity.recordPending) {
                activity.recordPending = false
                activity.videoRecordingOverlay.visibility = View.GONE
                return
            }
            try {
                val provider = cameraFuture.get()
                activity.cameraProvider = provider
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(activity.videoPreview.surfaceProvider)
                }
                // Standard definition, or the nearest lower (else higher) quality the camera has.
                val qualitySelector = QualitySelector.from(Quality.SD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD))
                val recorder = Recorder.Builder().setQualitySelector(qualitySelector).build()
                val videoCapture = VideoCapture.withOutput(recorder)
                provider.unbindAll()
                // Falls back to the other camera when no front camera is available.
                val cameraSelector = if (provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                } else {
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
                provider.bindToLifecycle(activity, cameraSelector, preview, videoCapture)
                // mkdirs must run first, because createTempFile fails if the directory does not
                // exist. The temp name keeps each recording in a separate file.
                val cacheRoot = File(activity.cacheDir, "camera").apply { mkdirs() }
                val outputFile = File.createTempFile("round_video_", ".mp4", cacheRoot)
                activity.videoFile = outputFile
                activity.videoRecordTime.text = "\u25CF 0:00"
                activity.videoRecordHint.text = "松开发送 · 上滑取消"
                activity.videoRecordHint.setTextColor(activity.getColor(R.color.wx_chat_input))
                // The timer starts counting from here, before the recording itself is started
                // below.
                activity.recordStartTime = System.currentTimeMillis()
                activity.uiHandler.post(activity.recordTimerRunnable)
                val outputOptions = FileOutputOptions.Builder(outputFile).build()
                val pendingRecording = videoCapture.output.prepareRecording(activity, outputOptions)
                // Without the audio permission, the SecurityException falls into the catch below
                // and becomes a toast.
                if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_DENIED) {
                    throw SecurityException(
                        "Attempted to enable audio for recording but application does not have RECORD_AUDIO permission granted."
                    )
                }
                // Audio is switched on only after the permission check has passed.
                val executor = ContextCompat.getMainExecutor(activity)
                // Recording events are handed to the activity on the main executor.
                activity.activeRecording = pendingRecording.withAudioEnabled().start(executor) { event ->
                    activity.onVideoRecordEvent(event)
                }
                // This is cleared on success too, so a later press can start a new recording.
                activity.recordPending = false
            } catch (error: Throwable) {
                activity.recordPending = false
                // A take that never started leaves no (empty) temp file behind; an earlier take stays.
                activity.videoFile?.takeIf { it.length() == 0L }?.let { it.delete(); activity.videoFile = null }
                activity.videoRecordingOverlay.visibility = View.GONE
                Toast.makeText(
                    activity,
                    error.message ?: "无法开始录像",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        // Mode 0 queues a mode-1 starter to run when the camera future completes, on the main
        // executor.
        cameraFuture.addListener(
            VideoRecordStarter(activity, cameraFuture),
            ContextCompat.getMainExecutor(activity)
        )
    }
}
