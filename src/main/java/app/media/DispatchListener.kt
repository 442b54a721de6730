/*
 * Handles each delivered value according to kind, casting both the value and the stored target to
 * the types that branch expects. The branches flush a task queue, turn a scroll offset into
 * per-anchor pixel offset tasks, store an output URI, or retire an encoder surface. Others call
 * discardConstraintSet on a listener, complete a future, or finish a video recording in the chat
 * screen. A kind paired with the wrong value or target type fails with ClassCastException, and any
 * kind outside 0 to 5 takes the recording branch.
 */
package app.media

import anchors.Anchor
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.R
import common.Dimens
import core.ScrollState
import core.SurfaceOwner
import core.SurfaceResult
import events.ValueListener
import future.Completer
import impl.SurfaceReleaseListener
import recording.CaptureTarget
import recording.FinalizeEvent
import recording.RecordEvent
import support.DebugLog
import tasks.TaskQueue
import video.EncoderSession
import video.OffsetTarget
import video.OffsetTask

// Routes a delivered value to one of several targets, chosen by kind.
class DispatchListener(@JvmField val kind: Int, @JvmField val target: Any?) : ValueListener {
    override fun onEvent(value: Any?) {
        when (kind) {
            0 -> {
                val _event = value as ReleaseEvent
                val _target = target as SurfaceOwner
                TaskQueue.flush()
            }
            1 -> {
                val _event = value as ScrollState
                @Suppress("UNCHECKED_CAST")
                val _target = target as Map<Anchor, OffsetTarget>
                // Each anchor gets an offset relative to its own position, negated when reversed,
                // then converted to pixels. Example: offset 10 and position 4 give 6, which
                // becomes -6 when reversed.
                for ((track, output) in _target) {
                    var sample = _event.offset - track.position
                    if (track.reversed) {
                        sample = -sample
                    }
                    val pixel: Int = Dimens.toPixels(sample)
                    TaskQueue.submit(OffsetTask(output, pixel, -1, 0))
                }
            }
            2 -> {
                val _event = value as Uri
                val _target = target as CaptureTarget
                with(_target) {
                    outputUri = _event
                }
            }
            3 -> {
                val _event = value as SurfaceResult
                val _target = target as EncoderSession
                with(_target) {
                    DebugLog.debug("VideoEncoderSession", "Surface can be closed: " + _event.surface.hashCode())
                    // Only the session's current surface triggers the full release, which first
                    // clears the surface and completes encoderSessionExpired. Any other surface is
                    // released on its own without touching the session.
                    if (_event.surface === surface) {
                        surface = null
                        encoderSessionExpired.set(inProgressSaver)
                        releaseInternal()
                    } else {
                        _event.surface.release()
                    }
                }
            }
            4 -> {
                val _event = value as SurfaceResult
                DebugLog.debug("SurfaceViewImpl", "Safe to release surface.")
                // The target may be null, in which case only the log line is written.
                val _target = target as SurfaceReleaseListener?
                _target?.discardConstraintSet()
            }
            5 -> {
                val _event = value as SurfaceResult
                val _target = target as Completer
                // Completes the future with the surface result itself.
                _target.set(_event)
            }
            else -> {
                val _event = value as RecordEvent
                // Only FinalizeEvent is handled; other recording events are ignored.
                if (_event is FinalizeEvent) {
                    val _target = target as ChatActivity
                    with(_target) {
                        val outFile = recordingFile
                        // Must be computed before recordingStartMs is zeroed below; afterwards it
                        // would equal the current wall-clock time.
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
                                // getUriForFile needs a provider declared with this authority, the
                                // package name plus ".fileprovider".
                                val uri = FileProvider.getUriForFile(this, packageName + ".fileprovider", outFile)!!
                                sendMediaUri(uri, "m.video", "视频", true)
                            } else {
                                // Cancelled, failed or too-short recordings are deleted, but the
                                // toast appears only when the recording was not cancelled.
                                // Example: a 500 ms recording that was not cancelled is deleted
                                // and the toast shows; a cancelled 500 ms recording is deleted
                                // silently.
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
