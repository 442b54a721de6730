/*
 * Runnable that re-posts itself on the activity's main handler until the activity is released;
 * mode 0 keeps going only while connectedAt is positive, and the ringtone mode stops once there is
 * no tone generator.
 */
package app.ui

import android.media.ToneGenerator
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.R

// Mode 0 updates the call duration every second, any other mode repeats the ringtone.
class CallTicker(
    private val activity: IncomingCallActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        if (mode != 0) {
            if (!activity.isReleased) {
                val toneGenerator = activity.toneGenerator
                if (toneGenerator != null) {
                    toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1400)
                    // The tone lasts 1400 ms, so each outgoing cycle has 1.2 s of silence and each
                    // incoming cycle has 0.7 s.
                    val nextCycle = if (activity.isOutgoingCall()) 2_600L else 2_100L
                    activity.mainHandler.postDelayed(this, nextCycle)
                }
            }
            return
        }
        if (activity.connectedAt > 0L && !activity.isReleased) {
            // the clock counts up from connectedAt. For example, 75 s
            // elapsed shows "01:15".
            val seconds = ((SystemClock.elapsedRealtime() - activity.connectedAt) / 1000L).toInt()
            activity.findViewById<TextView>(R.id.timeoutText).apply {
                visibility = View.VISIBLE
                text = "%02d:%02d".format(seconds / 60, seconds % 60)
            }
            // The seconds value is recomputed from the clock on every tick, so late posts do not
            // build up drift in the display.
            activity.mainHandler.postDelayed(this, 1_000L)
        }
    }
}
