package app.media

import android.view.View
import android.widget.Toast
import androidx.camera.video.VideoRecordEvent as RecordEvent
import androidx.camera.video.VideoRecordEvent.Finalize as FinalizeEvent
import androidx.core.content.FileProvider
import androidx.core.util.Consumer
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.R

// ChatActivity's CameraX recording listener (the other kinds were camera-video internals).
class DispatchListener(@JvmField val kind: Int, @JvmField val target: Any?) : Consumer<RecordEvent> {
    /**
     * The CameraX recording listener of ChatActivity: target is the activity.
     */
    override fun accept(value: RecordEvent) {
        when (kind) {
            else -> {
                val _event = value as RecordEvent
                if (_event is FinalizeEvent) {
                    val _target = target as ChatActivity
                    with(_target) {
                        // The file and elapsed time are read before the fields below are reset.
                        val outFile = recordingFile
                        // For example, a start of 1000 ms and a now of 1650 ms give 650 ms, below
                        // 700. The file is then deleted and the too-short toast is shown.
                        val duration = System.currentTimeMillis() - recordingStartMs
                        recordingActive = null
                        recordingFile = null
                        recordingStartMs = 0L
                        handler.removeCallbacks(recordingTicker)
                        videoRecordingOverlay.visibility = View.GONE
                        cameraRecordingHelper?.release()
                        setCameraActionsEnabled(true)
                        if (outFile != null) {
                            // Only successfully finalized recordings of at least 700 ms are sent.
                            if (!recordingCanceled && _event.error == 0 && duration >= 700L) {
                                val uri = FileProvider.getUriForFile(this, packageName + ".fileprovider", outFile)!!
                                sendMediaUri(uri, "m.video", "视频", true)
                            } else {
                                // Canceled, failed and short recordings are deleted. The toast
                                // appears only for uncanceled recordings that were too short.
                                outFile.delete()
                                if (!recordingCanceled && duration < 700L) {
                                    Toast.makeText(this, R.string.recording_too_short, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
