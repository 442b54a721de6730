package tasks

import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.R
import org.webrtc.SurfaceViewRenderer

/**
 * Applies a camera flag on the call screen's UI thread. Kind 3 (after a camera switch) mirrors the
 * local preview exactly when the front camera is in use, so the user sees themselves as in a mirror.
 */
class FlagRunnable(
    private val activity: IncomingCallActivity,
    private val flag: Boolean,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (kind == 3 && !activity.isReleased) {
            activity.findViewById<SurfaceViewRenderer>(R.id.local_video)?.setMirror(flag)
        }
    }
}
