package app.chat

import android.os.SystemClock
import android.widget.TextView
import app.ui.GroupManagePanel
import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.QrScanActivity
import org.webrtc.PeerConnection
import com.cysara.changliao.R

/**
 * Several small UI-thread steps behind one Runnable; kind picks the step and the types both
 * arguments are cast to:
 * 16 (query: String, panel: GroupManagePanel) runs the debounced member search,
 * 17 (activity: IncomingCallActivity, message: String) shows the call status line,
 * 18 (state: PeerConnectionState, activity: IncomingCallActivity) follows the connection state,
 * 20 (activity: QrScanActivity, text: String) answers the QR scan.
 */
class ChatRunnable(val kind: Int, val first: Any?, val second: Any?) : Runnable {

    override fun run() {
        when (kind) {
            16 -> {
                val query = first as String
                val panel = second as GroupManagePanel
                // This run is no longer pending.
                if (panel.pendingSearch === this) panel.pendingSearch = null
                // The same text again (e.g. only spaces added) does not fetch the list again.
                if (query == panel.query) return
                panel.query = query
                panel.loadMembers(reset = true)
            }
            17 -> {
                val activity = first as IncomingCallActivity
                val message = second as String
                // An empty message means the call is under way.
                activity.findViewById<TextView>(R.id.callStatusText).text = message.ifEmpty { "\u901A\u8BDD\u4E2D" }
            }
            18 -> {
                val state = first as PeerConnection.PeerConnectionState
                val activity = second as IncomingCallActivity
                if (activity.isReleased) return
                when (state) {
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        // The first connect starts the call clock; connectedAt > 0 marks the call
                        // as answered, so hanging up is then reported as "hangup".
                        if (activity.connectedAt == 0L) {
                            activity.connectedAt = SystemClock.elapsedRealtime()
                            activity.stopRingTone()
                            activity.showStatus("")
                            activity.layoutVideoViews()
                            activity.mainHandler.removeCallbacks(activity.timeoutRunnable)
                            activity.mainHandler.post(activity.timeoutRunnable)
                        }
                    }
                    PeerConnection.PeerConnectionState.FAILED -> {
                        activity.reportFailure(if (activity.connectedAt > 0L) "hangup" else "connect_failed")
                    }
                    else -> Unit
                }
            }
            20 -> {
                val activity = first as QrScanActivity
                activity.finishWithResult(second as String)
            }
            else -> throw IllegalArgumentException("ChatRunnable kind $kind")
        }
    }
}
