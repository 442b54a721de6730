package app.ui

import android.view.View
import android.widget.Toast
import androidx.tracing.Trace
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.R
import java.io.File
import java.util.Collections

// Mode 0 waits for the camera provider, mode 1 binds the camera and starts recording.
class VideoRecordStarter private constructor(
    private val cameraFuture: K.b_2<V.i>,
    private val activity: ChatActivity,
    private val mode: Int
) : Runnable {
    constructor(cameraFuture: K.b_2<V.i>, activity: ChatActivity) : this(
        cameraFuture = cameraFuture,
        activity = activity,
        mode = 0
    )

    /**
     * Passing the activity first selects mode 1; the other argument order selects mode 0.
     */
    constructor(activity: ChatActivity, cameraFuture: K.b_2<V.i>) : this(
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
                val preview = A.D_2(3).b().also {
                    it.E(activity.videoPreview.surfaceProvider)
                }
                val audioSpec = W.a_2.a().e()
                val videoSpec = W.k_2.a().e()
                val quality = W.g_2.f
                val fallbackQuality = W.g_2.e
                val fallbackStrategy = W.c_2(fallbackQuality, 3)
                d1.c_2.l(quality, "quality cannot be null")
                d1.c_2.h("Invalid quality: $quality", W.g_2.l.contains(quality))
                val qualitySelector = A0.i(Collections.singletonList(quality), fallbackStrategy)
                val videoSpecBuilder = A.y_2(6, false)
                videoSpecBuilder.v = videoSpec.a
                videoSpecBuilder.w = videoSpec.b
                videoSpecBuilder.x = videoSpec.c
                videoSpecBuilder.y = videoSpec.d
                videoSpecBuilder.v = qualitySelector
                val updatedVideoSpec = videoSpecBuilder.e()
                val recorder = W.D_2(W.e_2(updatedVideoSpec, audioSpec, -1), W.D_2.p0, W.D_2.p0, W.D_2.q0)
                val captureConfig = A.D_2(recorder)
                val videoCapture = W.N_2(X.a_2(G.y0_2.o(captureConfig.b)))
                provider.b()
                var cameraSelector = A.v_2.b
                val cameraProviderImpl = provider.a
                Trace.beginSection("CX:hasCamera")
                var hasCamera = false
                try {
                    val cameraX = cameraProviderImpl.e!!
                    cameraSelector.c(cameraX.a.c())
                    hasCamera = true
                } catch (error: IllegalArgumentException) {
                    // No camera matches the selector.
                } finally {
                    Trace.endSection()
                }
                // Falls back to the other camera when no front camera is available.
                if (!hasCamera) {
                    cameraSelector = A.v_2.c
                }
                provider.a(activity, cameraSelector, preview, videoCapture)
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
                val outputRecorder = videoCapture.J() as W.D_2
                val outputOptions = R0.a_2(outputFile).e()
                val pendingRecording = W.n_2(activity, outputRecorder, outputOptions)
                // A result of -1 means the audio permission is denied. The SecurityException falls
                // into the catch below and becomes a toast.
                if (J4.l_2.k(pendingRecording.c, "android.permission.RECORD_AUDIO") == -1) {
                    throw SecurityException(
                        "Attempted to enable audio for recording but application does not have RECORD_AUDIO permission granted."
                    )
                }
                d1.c_2.m(
                    "The Recorder this recording is associated to doesn't support audio.",
                    (W.D_2.l(outputRecorder.E) as W.e_2).b.e != 0
                )
                // Audio is switched on only after both the permission check and the recorder check
                // have passed.
                pendingRecording.f = true
                val executor = x0.d_2.c(activity)
                // Recording events are handed to the activity on the same executor used for the
                // camera future.
                activity.activeRecording = pendingRecording.a(executor) { event ->
                    activity.onVideoRecordEvent(event)
                }
                // This is cleared on success too, so a later press can start a new recording.
                activity.recordPending = false
            } catch (error: Throwable) {
                activity.recordPending = false
                activity.videoRecordingOverlay.visibility = View.GONE
                Toast.makeText(
                    activity,
                    error.message ?: "无法开始录像",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        // Mode 0 queues a mode-1 starter to run when the camera future completes, on the executor
        // from x0.d_2.c(activity).
        cameraFuture.a(
            VideoRecordStarter(activity, cameraFuture),
            x0.d_2.c(activity)
        )
    }
}
