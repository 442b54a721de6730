package app.store

import app.ui.CameraSwitchTask
import com.cysara.changliao.IncomingCallActivity
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * The call screen's WebRTC SDP observer. Kind 23 hands a created offer or answer to [callback], a
 * `(SessionDescription) -> Unit`; kind 24 runs [callback], a `() -> Any?`, once a description is
 * set. A failure ends the call as "connect_failed" unless [ignoreFailure] is set.
 */
class CallSdpObserver(
    private val callback: Any,
    private val activity: IncomingCallActivity,
    private val kind: Int,
    private val ignoreFailure: Boolean,
) : SdpObserver {
    @Suppress("UNCHECKED_CAST")
    override fun onCreateSuccess(desc: SessionDescription) {
        if (kind == 23) (callback as (SessionDescription) -> Unit).invoke(desc)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSetSuccess() {
        if (kind == 24) activity.runOnUiThread { (callback as () -> Any?).invoke() }
    }

    override fun onCreateFailure(error: String?) = fail()

    override fun onSetFailure(error: String?) = fail()

    private fun fail() {
        if (!ignoreFailure) activity.runOnUiThread(CameraSwitchTask(activity, 0))
    }
}
